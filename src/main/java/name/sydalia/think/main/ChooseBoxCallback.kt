/*
 * Receives the box tag picked in the box panel and binds it to the blocks that were handed in when
 * the callback was made.
 */
package name.sydalia.think.main

import name.sydalia.think.ResultCallback
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag

class ChooseBoxCallback(
    private val activity: MainActivity,
    private val selectBlocks: List<XBlock>
) : ResultCallback<XTag> {
    override fun onResult(result: XTag?) {
        // A null result leaves both the selection and the blocks untouched.
        result?.let { tag ->
            activity.vmMain.resetSelection()
            // The blocks to bind come from the list captured at construction, so resetting the
            // selection just above does not change what gets bound.
            activity.vmMain.bindTagToBlocks(tag, selectBlocks)
        }
    }
}
