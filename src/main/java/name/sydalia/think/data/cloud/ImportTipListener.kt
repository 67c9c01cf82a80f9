package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.TipFragment

class ImportTipListener(private val settingFragment: ImportNoteActivity.SettingFragment) :
  TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    // Passes a fixed mode value of 7; ImportHelpTipListener passes 14 instead.
    settingFragment.pickFile(7)
  }
}
