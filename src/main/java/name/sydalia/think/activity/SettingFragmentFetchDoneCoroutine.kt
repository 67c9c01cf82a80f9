/*
 * Hides the fragment's loading indicator and shows a toast with the fetched-card count. The count
 * is read from the shared IntRef when run is called.
 */
package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import kotlin.jvm.internal.Ref

class SettingFragmentFetchDoneCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val fetchCount: Ref.IntRef
) {
    fun run() {
        fragment.hideLoading()
         ToastUtils.show (( "拉取完毕，共拉取 " + fetchCount.element + " 个卡片"))
    }
}
