/*
 * Shows an array resource as a dialog list and reports the position of the tapped row to the
 * stored callback. setItems must be called before show.
 */
package name.sydalia.base.widget

import android.content.Context
import androidx.annotation.ArrayRes
import androidx.appcompat.app.AlertDialog
import name.sydalia.think.ResultCallback

/** A dialog listing the entries of an array; a tap hands the entry's index to the callback. */
class ListDialog(private val context: Context?) {

    private var items = 0
    private var callback: ResultCallback<Int>? = null

    fun setItems(@ArrayRes items: Int, callback: ResultCallback<Int>) {
        this.items = items
        this.callback = callback
    }

    /** Shows the list; [anchor] is not used, the list opens as a dialog. */
    fun show(anchor: Any?) {
        // Without a context nothing is shown; which is the zero-based index of the tapped row.
        AlertDialog.Builder(context ?: return).setItems(items) { _, which -> callback?.onCall(which) }.show()
    }
}

typealias SelectDialog = ListDialog
