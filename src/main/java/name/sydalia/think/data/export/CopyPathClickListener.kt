/*
 * Dialog click handler that copies the string form of result.mData to the clipboard through
 * KeyboardUtils, then logs an analytics data event; a null mData is copied as the text null.
 */
package name.sydalia.think.data.export

import android.view.View
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.Analytics
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog

class CopyPathClickListener(
    private val activity: DataCenterActivity,
    private val result: ActionResult,
) : MaterialDialog.ClickListener {
  override fun onClick(view: View, dialog: MaterialDialog) {
    KeyboardUtils.copyText(activity, "${result.mData}")
    Analytics.logDataEvent("拷贝打包文件路径")
  }
}
