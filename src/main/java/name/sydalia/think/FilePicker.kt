package name.sydalia.think

import android.app.Activity
import android.content.Intent

/** Opens the system's pickers; the pick comes back to the activity's onActivityResult under the request code. */
object FilePicker {

    /** Lets the user pick a folder (a SAF document tree). */
    fun openDocumentTree(activity: Activity, requestCode: Int) =
        activity.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode)
}
