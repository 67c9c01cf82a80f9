/*
 * Shows the box picker for the selected blocks, or a toast when no boxes exist.
 */
package name.sydalia.think.main

import name.sydalia.think.BoxPanel
import name.sydalia.think.R
import name.sydalia.think.ResultCallback
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag

fun showBoxPanel(activity: MainActivity, allBox: List<XTag>, selectBlocks: List<XBlock>) {
    // The panel never opens for an empty box list.
    if (allBox.isEmpty()) {
        ToastUtils.show(activity.getString(R.string.toast_no_box))
    } else {
        // Once the panel returns a result, this callback binds the picked box to selectBlocks.
        val callback: ResultCallback<XTag> = ChooseBoxCallback(activity, selectBlocks)
        BoxPanel(activity, allBox, null, callback).show()
    }
}
