/*
 * Tip click handler that opens a fixed web page, ignoring the clicked view and tip.
 */
package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.TipFragment

class OpenMineLinkListener(private val settingFragment: ImportNoteActivity.SettingFragment) :
  TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    // requireActivity throws if the fragment is detached at click time.
    val activity = settingFragment.requireActivity()
    KeyboardUtils.openUrl(activity, "https://v.flomoapp.com/mine/")
  }
}
