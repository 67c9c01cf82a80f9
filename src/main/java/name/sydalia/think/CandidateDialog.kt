/*
 * Lists PopupItems in a dialog and passes the tapped one, or null on the cancel button, to one
 * callback. Set title, cancel text and items first, then call showPopup, which reads them at that
 * moment.
 */
package name.sydalia.think

import android.app.Activity
import android.app.AlertDialog

/** A row of a pick list: its title, a line under it and its id. */
interface PopupItem {
    fun popDesc(): String
    fun popTitle(): String
    fun popId(): Int
}

/** A dialog that lists items to pick one of: the pick, or null on cancel, goes to the callback. */
class CandidateDialog(private val activity: Activity) {

    private var title = ""
    private var cancelText = ""
    private var rows: List<PopupItem> = emptyList()
    private var callback: ResultCallback<PopupItem>? = null

    fun title(title: String) {
        this.title = title
    }

    fun cancelText(text: String) {
        cancelText = text
    }

    /**
     * The cast holds because the callback only ever gets elements of items, or null.
     */
    fun <T : PopupItem> items(items: List<T>, callback: ResultCallback<T>) {
        rows = items
        @Suppress("UNCHECKED_CAST")
        this.callback = callback as ResultCallback<PopupItem>
    }

    fun showPopup() {
        // Each label is the title and the line under it on two lines, with empty parts skipped.
        // Example: title "Work" with an empty line under it shows just "Work".
        val labels = rows.map { item -> listOf(item.popTitle(), item.popDesc()).filter { it.isNotEmpty() }.joinToString("\n") }
        AlertDialog.Builder(activity).setTitle(title)
            .setItems(labels.toTypedArray()) { _, which -> callback?.onResult(rows[which]) }
            .setNegativeButton(cancelText) { _, _ -> callback?.onResult(null) }
            .show()
    }
}
