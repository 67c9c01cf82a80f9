/*
 * Dialog click handler that sends the stored path through the activity's settings view model, then
 * logs an analytics event.
 */
package name.sydalia.think.data.lite

import android.net.Uri
import android.view.View
import java.io.File
import name.sydalia.think.Analytics
import name.sydalia.think.MaterialDialog

class SendPathClickListener(
        private val localPath: String,
        private val activity: LocalBackupActivity

) : MaterialDialog.ClickListener {
    override fun onClick(view: View, dialog: MaterialDialog) {
        val vm = activity.vmSetting
        // A path with the content scheme is parsed as a Uri, and anything else is opened as a
        // file-system path.
        if (localPath.startsWith("content://")) {
            val uri = Uri.parse(localPath)
            vm.sendUri(activity, uri)
        } else {
            vm.sendFile(activity, File(localPath))
        }
        Analytics.logEvent("发送")
    }
}
