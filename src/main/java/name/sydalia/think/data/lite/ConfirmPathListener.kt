/*
 * Dialog click handler that stores the path it was built with through KeyboardUtils.saveLocalPath.
 */
package name.sydalia.think.data.lite

import android.view.View
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog

class ConfirmPathListener(
        private val activity: LocalBackupActivity,
        private val path: String?
) : MaterialDialog.ClickListener {
    override fun onClick(view: View, dialog: MaterialDialog) {
        // The path may be null and is passed on unchanged.
        KeyboardUtils.saveLocalPath(activity, path)
    }
}
