/*
 * Turns a click on the JSON import tip into a file pick with REQUEST_JSON; the clicked view and
 * tip are not used.
 */
package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.TipFragment

class JsonImportTipListener(private val settingFragment: ImportNoteActivity.SettingFragment) :
  TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    // Passes REQUEST_JSON; DiaryImportTipListener passes REQUEST_DIARY instead.
    settingFragment.pickFile(REQUEST_JSON)
  }
}
