package name.sydalia.think.main.input

import name.sydalia.think.entity.XBlock

/**
 * 用 result 中拆出的标题和正文更新 block，保存后通知刷新。
 *
 * @param result second 为 (标题, 正文)
 * @param block 要更新的 block
 */
internal suspend fun InputVM.makeFirstLineTitle(
	result: Pair<XBlock, Pair<String, String>>,
	block: XBlock
) {
	block.title = result.second.first
	block.content = result.second.second
	// Saved before notifying, so listeners see the new title and content.
	biLinkRepository.updateBlock(block)
	biLinkRepository.notifyBlockUpdated(block)
}
