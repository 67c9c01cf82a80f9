/*
 * Handles a click on a quick entry. If the entry's isNormal() is true, it opens QuickAddDialog to
 * edit it; otherwise it asks the activity's handler to delete it. Either way, a matching toast is
 * shown.
 */
package name.sydalia.think.main.input.quick

import android.view.View
import name.sydalia.think.QuickAddDialog
import name.sydalia.think.QuickHandler
import name.sydalia.think.entity.XQuick

class EditDeleteClickListener(
    private val quick: XQuick?,
    private val activity: SettingQuickActivity
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // A null quick fails this check, so it goes down the delete branch.
        if (quick?.isNormal() == true) {
            QuickAddDialog.newInstance(quick)
                .show(activity.supportFragmentManager, "inputQuickAdd")
            SettingQuickActivity.callShowToast(activity, "编辑")
        } else {
            // The cast throws if the handler exists but is not a QuickHandler. If the handler is
            // null, nothing is deleted but the delete toast is still shown.
            val quickHandler = activity.getHandler() as QuickHandler?
            quickHandler?.delete(quick)
            SettingQuickActivity.callShowToast(activity, "删除")
        }
    }
}
