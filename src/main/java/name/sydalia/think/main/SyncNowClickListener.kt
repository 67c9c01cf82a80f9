/*
 * Dialog confirm action that asks the main view model to sync immediately.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.MaterialDialog

class SyncNowClickListener(private val activity: MainActivity) : MaterialDialog.ClickListener {
    override fun onClick(v: View, dialog: MaterialDialog) {
        activity.vmMain.syncNow()
    }
}
