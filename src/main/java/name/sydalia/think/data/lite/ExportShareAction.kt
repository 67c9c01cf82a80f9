/*
 * Finishes an export: the loading dialog is hidden, then the exported file is opened by its
 * absolute path through FileOpener, or an export-failed toast shows when there is no file.
 */
package name.sydalia.think.data.lite

import java.io.File
import name.sydalia.think.FileOpener
import name.sydalia.think.ToastUtils

class ExportShareAction(
        private val fragment: LocalBackupActivity.SettingFragment,
        private val file: File?
) {
    fun run() {
        // The dialog is hidden first, so it closes whether or not a file was produced.
        fragment.hideLoadingDialog()
        // A null file means the export failed, so a toast is shown.
        file?.let {
            val context = fragment.requireContext()
            FileOpener.openFile(context, file.absolutePath)
        } ?: run { ToastUtils.showToast("导出失败") }
    }
}
