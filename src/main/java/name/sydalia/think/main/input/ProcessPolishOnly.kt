/*
 * Saves a polished block through saveBlock in the caller's scope and adds no other processing.
 */
package name.sydalia.think.main.input

import name.sydalia.think.ProcessScope
import name.sydalia.think.entity.XBlock

/**
 * 在给定的 scope 中保存润色后的笔记。
 */
suspend fun InputVM.processPolishOnly(block: XBlock, scope: ProcessScope) {
	saveBlock(block, scope)
}
