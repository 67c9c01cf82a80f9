/*
 * Restores a local backup from the document the picker returned. The document is resolved to a
 * file path and handed to the activity's backupRestorer. Its progress messages update the loading
 * dialog. Once restore returns, the dialog is dismissed, the import, refresh-home and backup
 * actions are broadcast, and a success toast shows. When no path resolves, the dialog is dismissed
 * and a toast asks the user to check for the backup file.
 */
package name.sydalia.think.data.lite

import android.content.Intent
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AppFiles
import name.sydalia.think.AppSettings
import name.sydalia.think.ResultCallback
import name.sydalia.think.ToastUtils

class BackupZipRestoreAction(private val data: Intent, private val activity: LocalBackupActivity) {
    fun run() {
        // If the picked document resolves to no path, nothing is restored and the failure branch
        // dismisses the dialog.
        val path = AppFiles.get().resolver().getPath(data.data)
        path?.let {
            activity.backupRestorer?.restore(File(path), object : ResultCallback<String> {
                override fun onResult(result: String?) {
                    // Each progress message is posted to the main thread to update the dialog; a
                    // null result shows the default text.
                    GlobalScope.launch(Dispatchers.Main) {
                        activity.setLoadingMessage(result ?: "恢复数据中，请勿退出...", false)
                    }
                }

            })
            GlobalScope.launch(Dispatchers.Main) {
                activity.dismissLoadingDialog()
                ActionBroadcaster.sendAction("name.sydalia.action.import")
                ActionBroadcaster.sendAction("name.sydalia.action.refreshHome")
                // The third action's name comes from AppSettings rather than a fixed string.
                ActionBroadcaster.sendAction(AppSettings.getBackupAction())
                ToastUtils.showToast("数据已恢复成功")
            }
        } ?: GlobalScope.launch(Dispatchers.Main) {
            activity.dismissLoadingDialog()
            ToastUtils.showToast("恢复失败，请检查 Document 中是否存在 inBoxData 文件")
        }
    }
}
