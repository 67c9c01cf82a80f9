/*
 * Broadcasts a block-updated action that wraps the given block, so that receivers of that action
 * can react to the change.
 */
package name.sydalia.think.main

import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.BroadcastActions
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

object BlockUpdateNotifier : (XBlock?) -> Unit {
    override fun invoke(block: XBlock?) {
        // A null block is dropped and nothing is broadcast.
        if (block != null) {
            ActionBroadcaster.send(BroadcastActions.blockUpdatedAction, Wrap.ActionUpdate(block))
        }
    }
}
