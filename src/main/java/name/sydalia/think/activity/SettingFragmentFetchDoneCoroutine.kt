package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import name.sydalia.think.bo4

class SettingFragmentFetchDoneCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val fetchCount: bo4.f
) {
    fun run() {
        // Loading is hidden before the fetched card count is shown.
        fragment.hideLoading()
         ToastUtils.show (( "拉取完毕，共拉取 " + fetchCount.element + " 个卡片"))
    }
}
