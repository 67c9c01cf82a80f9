/*
 * Shows a single-choice dialog of box names and passes the tapped box to the callback.
 */
package name.sydalia.think

import android.app.Activity
import android.app.AlertDialog
import name.sydalia.think.entity.XTag

/** Lists the boxes to choose one; [selected] is marked. The chosen box goes to [callback]. */
class BoxPanel(
    private val activity: Activity,
    private val boxes: List<XTag>,
    private val selected: XTag?,
    private val callback: ResultCallback<XTag>
) {
    fun show() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.title_choose_box)
            .setSingleChoiceItems(boxes.map { it.name }.toTypedArray(), boxes.indexOfFirst { it.tagId == selected?.tagId }) { dialog, which ->
                dialog.dismiss()
                // The dialog closes before the callback runs; Back or a tap outside ends the
                // dialog without a result.
                callback.onResult(boxes[which])
            }
            .show()
    }
}
