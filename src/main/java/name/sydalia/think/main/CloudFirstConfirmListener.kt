/*
 * Confirm action of a dialog that stores the cloud-first sync mode in app storage; this listener
 * starts no sync itself.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.AppServices
import name.sydalia.think.MaterialDialog
import name.sydalia.think.SyncMode

class CloudFirstConfirmListener : MaterialDialog.ClickListener {
    override fun onClick(v: View, dialog: MaterialDialog) {
        // 设置为云端优先
        AppServices.storage.setSyncMode(SyncMode.cloudFirst.value())
    }
}
