/*
 * Opens a block picked from history through the main view model, marking it with the history click
 * mode.
 */
package name.sydalia.think.main

import name.sydalia.think.ClickMode
import name.sydalia.think.entity.XBlock

class HistoryBlockListener(private val activity: MainActivity) : (XBlock) -> Unit {
    override fun invoke(historyBlock: XBlock) {
        activity.vmMain.openBlock(historyBlock, ClickMode.history)
    }
}
