package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import name.sydalia.think.bo4

class SettingFragmentFixLinkCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val count: bo4.f
) {
    fun run() {
        // Loading is hidden before the fixed-note count is shown.
        fragment.hideLoading()
         ToastUtils.show (( "修复不正确的笔记 " + count.element + " 个"))
    }
}
