package name.sydalia.think.data.export

import android.view.View
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.ActionDialog
import name.sydalia.think.Analytics
import name.sydalia.think.KeyboardUtils

class CopyPathClickListener(
    private val activity: DataCenterActivity,
    private val result: ActionResult,
) : ActionDialog.ClickListener {
  override fun onClick(view: View, dialog: ActionDialog) {
    // Copies the string form of result.mData, then logs the copy event.
    KeyboardUtils.copyText(activity, "${result.mData}")
    Analytics.logDataEvent("拷贝打包文件路径")
  }
}
