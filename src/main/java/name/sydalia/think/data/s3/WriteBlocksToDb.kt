/*
 * Writes the uploaded resources of a batch migration back into their blocks, one block at a time.
 * Each block is read fresh and its resources decoded from imageJson. Entries whose src matches an
 * upload are replaced by the uploaded entry, and the whole list is encoded back into imageJson
 * before updateBlock, so resources without an upload keep their old data.
 */
package name.sydalia.think.data.s3

import kotlinx.coroutines.CancellationException
import name.sydalia.think.Logger
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.entity.XResourceInfo

/**
 * 批量迁移：更新数据库
 *
 * 将上传成功的资源信息更新到数据库中。
 * 只更新上传成功的资源。
 *
 * @param updatedBlocks 每个块中上传成功的资源列表
 */
internal suspend fun S3ConfigActivity.writeBlocksToDb(updatedBlocks: Map<Long, List<XResourceInfo>>) {
    updatedBlocks.forEach { (blockId, successResources) ->
        try {
            // A block that is no longer found is skipped. An exception on one block is logged and
            // its uploads are taken off the success count, so the other blocks are still written.
            val block = (getBlockRepository().queryBlock(blockId)) ?: return@forEach

            // 解析块中的所有资源
            val allResources = block.resourceList.toMutableList()

            // 更新成功上传的资源信息
            successResources.forEach { successResource ->
                val index = allResources.indexOfFirst { it.src == successResource.src }
                // Matching is by src. A success whose src no longer appears in the block is
                // dropped, not appended.
                if (index >= 0) {
                    // Only the first entry with that src is replaced; a second entry with the same
                    // src keeps its old data.
                    allResources[index] = successResource
                }
            }

            // 更新数据库
            block.imageJson = ResourceJsonConverter.toJson(allResources)
            getBlockRepository().updateBlock(block)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine still stops; the general catch below would
            // otherwise swallow it.
            throw e
        } catch (e: Exception) {
            // 单个块更新失败不影响其他块
            Logger.e("S3Migration", "更新块失败: $blockId", e)
            setSuccessCount(getSuccessCount() - successResources.size)
        }
    }
}
