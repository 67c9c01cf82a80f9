/*
 * Ends a scan by hiding the fragment's loading indicator. It then shows a toast with the note
 * count, taken from listAll's size, and the tag-link total held in totalTags.
 */
package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import kotlin.jvm.internal.Ref
import name.sydalia.think.entity.XBlock

class SettingFragmentScanDoneCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val listAll: List<XBlock>,
    private val totalTags: Ref.IntRef
) {
    fun run() {
        fragment.hideLoading()
         ToastUtils.show (( "修复完成，共处理 " + listAll.size + " 篇笔记，" + totalTags.element + " 个标签关联"))
    }
}
