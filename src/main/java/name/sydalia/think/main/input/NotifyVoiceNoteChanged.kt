/*
 * Broadcasts a block-updated action that wraps the given block. Nothing is saved here; only the
 * broadcast is sent.
 */
package name.sydalia.think.main.input

import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.BroadcastActions
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

/**
 * 通知 block 更新。
 */
internal fun InputVM.notifyVoiceNoteChanged(block: XBlock) {
	ActionBroadcaster.send(BroadcastActions.blockUpdatedAction, Wrap.ActionUpdate(block))
}
