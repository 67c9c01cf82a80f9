/*
 * Hides the fragment's loading indicator and shows a toast with the repaired-note count. The count
 * is read from the shared counter at call time.
 */
package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import kotlin.jvm.internal.Ref

class SettingFragmentFixLinkCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val count: Ref.IntRef
) {
    fun run() {
        fragment.hideLoading()
         ToastUtils.show (( "修复不正确的笔记 " + count.element + " 个"))
    }
}
