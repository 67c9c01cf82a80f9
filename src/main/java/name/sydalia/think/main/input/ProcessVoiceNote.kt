/*
 * Saves a voice-note block through saveBlock within the supplied scope and does nothing more.
 */
package name.sydalia.think.main.input

import name.sydalia.think.ProcessScope
import name.sydalia.think.entity.XBlock

/**
 * 在给定的 scope 中保存语音笔记。
 */
suspend fun InputVM.processVoiceNote(block: XBlock, scope: ProcessScope) {
	saveBlock(block, scope)
}
