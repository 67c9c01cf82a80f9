/*
 * Fetches blocks one by one through the manager's repository, keeping the order of blockIds.
 */
package name.sydalia.think.review

import name.sydalia.think.entity.XBlock

internal suspend fun loadBlocks(manager: WidgetStateManager, blockIds: List<Long>): List<XBlock> {
    val blocks = mutableListOf<XBlock>()
    for (id in blockIds) {
        val block = manager.blockRepo.getBlockById(id)
        // Ids that return no block are dropped.
        if (block != null) blocks.add(block)
    }
    return blocks
}
