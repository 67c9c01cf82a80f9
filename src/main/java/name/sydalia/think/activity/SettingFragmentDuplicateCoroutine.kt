/*
 * Reports the result of a duplicate-link cleanup. It hides the fragment's loading indicator, then
 * either shows a dialog with the removed, original and remaining counts, or shows a toast when
 * nothing was removed.
 */
package name.sydalia.think.activity

import name.sydalia.think.ToastUtils
import name.sydalia.think.MaterialDialog

class SettingFragmentDuplicateCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val duplicateCount: Int,
    private val originalCount: Int,
    private val uniqueCount: Int
) {
    fun run() {
        fragment.hideLoading()
        // A count of zero or less goes to the toast branch.
        if (duplicateCount > 0) {
            MaterialDialog.DialogBuilder(fragment.requireContext())
                .title("清理完成")
                .message("共清理了 " + duplicateCount + " 条重复的关联记录\n\n" +
                        "原始记录：" + originalCount + " 条\n" +
                        "清理后：" + uniqueCount + " 条")
                .okButton()
                .show()
        } else {
             ToastUtils.show (( "没有发现重复的关联记录"))
        }
    }
}
