package name.sydalia.think.activity

import android.view.View
import name.sydalia.think.bo4
import name.sydalia.think.ss6
import name.sydalia.think.entity.XTag

class SettingFragmentTipCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val message: bo4.h<String>,
    private val posButton: bo4.h<String>,
    private val result: List<XTag>
) {
    fun run() {
        ss6.DialogBuilder(fragment.requireContext())
            .title("提示")
            .message(message.element)
            .positiveButton(posButton.element, object : ss6.ClickListener {
                override fun onPositiveClick(view: View, dialog: ss6) {
                    // An empty list makes the positive button do nothing, but the dialog is still
                    // shown.
                    if (result.isNotEmpty()) {
                        fragment.deleteTags(result)
                    }
                }
            }).cancelButton()
            .show()
    }
}
