/*
 * Tip click handler that ignores its arguments and has the settings fragment show the import tip
 * for one fixed source.
 */
package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.ImportSource
import name.sydalia.think.TipFragment

class JdReaderTipListener(private val settingFragment: ImportNoteActivity.SettingFragment) :
  TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    settingFragment.showImportTip(ImportSource.JDReader)
  }
}
