/*
 * Records one successful upload of a batch migration. The resource is pointed at its S3 URL with a
 * success status, filed under its block id in updatedBlocks, and counted. When this call brings
 * the processed count up to the total, every gathered block is saved.
 */
package name.sydalia.think.data.s3

import name.sydalia.think.ResourceLocations
import name.sydalia.think.UploadStatus
import name.sydalia.think.entity.XResourceInfo

/**
 * 批量迁移上传成功的公共处理逻辑
 *
 * 更新资源信息、成功计数和处理计数，并检查是否所有资源处理完成
 *
 * @param resource 上传成功的资源
 * @param remoteUrl 远程 URL
 * @param updatedBlocks 已更新的块数据
 * @param blockId 块 ID
 */
internal suspend fun S3ConfigActivity.s3MigrationSuccess(
    resource: XResourceInfo,
    remoteUrl: String,
    updatedBlocks: MutableMap<Long, MutableList<XResourceInfo>>,
    blockId: Long
) {
    resource.remoteUrl = remoteUrl
    resource.location = ResourceLocations.ResourceLocation.s3
    resource.uploadStatus = UploadStatus.Success.name

    // Successes are grouped by block so each block is read and written only once at save time.
    if (!updatedBlocks.containsKey(blockId)) {
        updatedBlocks[blockId] = mutableListOf()
    }
    updatedBlocks[blockId]?.add(resource)

    // The success count is raised before the processed count, so the totals are right when the
    // final check below sees the batch complete.
    setSuccessCount(getSuccessCount() + 1)
    setProcessedCount(getProcessedCount() + 1)
    updateProgress()

    // Using >= rather than == means the save still happens if the processed count ever passes the
    // total.
    if (getProcessedCount() >= getTotalCount()) {
        saveBlocks(updatedBlocks)
    }
}
