/*
 * Shares its counters and updatedBlocks with s3MigrationSuccess, so the two together reach the
 * total. With 3 resources, two successes and one failure in any order, the third call sees 3 >= 3
 * and saves the two successes.
 */
package name.sydalia.think.data.s3

import name.sydalia.think.entity.XResourceInfo

/**
 * 批量迁移上传失败的公共处理逻辑
 *
 * 更新处理进度并检查是否所有资源处理完成
 *
 * @param updatedBlocks 已更新的块数据
 */
internal suspend fun S3ConfigActivity.s3MigrationFailure(updatedBlocks: MutableMap<Long, MutableList<XResourceInfo>>) {
    // A failed upload still counts as processed but not as a success, so the final save is not
    // held back.
    setProcessedCount(getProcessedCount() + 1)
    updateProgress()

    // Whichever callback arrives last, success or failure, saves the successes gathered so far.
    if (getProcessedCount() >= getTotalCount()) {
        saveBlocks(updatedBlocks)
    }
}
