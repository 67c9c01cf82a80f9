/*
 * Shows a prompt dialog whose message and positive-button label are read from shared references
 * when run is called. Pressing the positive button passes the tags to the fragment's deleteTags.
 */
package name.sydalia.think.activity

import android.view.View
import kotlin.jvm.internal.Ref
import name.sydalia.think.MaterialDialog
import name.sydalia.think.entity.XTag

class SettingFragmentTipCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val message: Ref.ObjectRef<String>,
    private val posButton: Ref.ObjectRef<String>,
    private val result: List<XTag>
) {
    fun run() {
        MaterialDialog.DialogBuilder(fragment.requireContext())
            .title("提示")
            .message(message.element)
            .positiveButton(posButton.element, object : MaterialDialog.ClickListener {
                override fun onClick(v: View, dialog: MaterialDialog) {
                    // When the list is empty, the positive button triggers no deletion.
                    if (result.isNotEmpty()) {
                        fragment.deleteTags(result)
                    }
                }
            }).cancelButton()
            .show()
    }
}
