/*
 * Starts a drag for one list item as soon as that item is pressed, by passing the held
 * ItemViewHolder to SettingQuickActivity.callStartDrag.
 */
package name.sydalia.think.main.input.quick

import android.view.MotionEvent
import android.view.View
import name.sydalia.think.ItemViewHolder

class ActionDownTouchListener(
    private val activity: SettingQuickActivity,
    private val holder: ItemViewHolder
) : View.OnTouchListener {
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        event ?: return true
        // Dragging starts the moment the item is pressed.
        if (event.action == MotionEvent.ACTION_DOWN) {
            SettingQuickActivity.callStartDrag(activity, holder)
        }
        // The listener returns true for every event, including a null one, so the view's own
        // onTouchEvent never runs and a click listener on the same view does not fire.
        return true
    }
}
