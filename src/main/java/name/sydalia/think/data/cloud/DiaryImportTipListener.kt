/*
 * Acts as the diary tip's positive button: a tap opens the file picker with REQUEST_DIARY, whose
 * result onActivityResult routes to the diary import.
 */
package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.TipFragment

class DiaryImportTipListener(private val settingFragment: ImportNoteActivity.SettingFragment) :
  TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    // Same as JsonImportTipListener except that the request code passed is REQUEST_DIARY.
    settingFragment.pickFile(REQUEST_DIARY)
  }
}
