/*
 * Relays the result of one migration upload back to the activity, bound to a single resource and
 * block ID. Failures and the returned remote URL are handed to the activity's migration handlers
 * in coroutines on its lifecycle scope, together with the caller's updatedBlocks map.
 */
package name.sydalia.think.data.s3

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import name.sydalia.think.Logger
import name.sydalia.think.UploadCallback
import name.sydalia.think.UploadError
import name.sydalia.think.UploadInfo
import name.sydalia.think.entity.XResourceInfo

/**
 * 批量迁移上传回调实现
 *
 * @param activity S3 配置 Activity
 * @param resource 要上传的资源
 * @param updatedBlocks 已更新的块数据
 * @param blockId 块 ID
 */
class S3MigrationUploadCallback(
    private val activity: S3ConfigActivity,
    private val resource: XResourceInfo,
    private val updatedBlocks: MutableMap<Long, MutableList<XResourceInfo>>,
    private val blockId: Long
) : UploadCallback {

    override fun onUploadFailed(uploadInfo: UploadInfo, error: UploadError) {
        // When the error has no message, a fixed placeholder text is logged.
        Logger.e("S3Migration", "上传失败: ${uploadInfo.originPath}, 错误: ${error.errorMessage() ?: "未知错误"}")

        // The handler is a suspend call; lifecycleScope cancels it if the activity is destroyed.
        activity.lifecycleScope.launch {
            activity.s3MigrationFailure(updatedBlocks)
        }
    }

    override fun onUploadSuccess(uploadInfo: UploadInfo, remoteUrl: String) {
        activity.lifecycleScope.launch {
            activity.s3MigrationSuccess(resource, remoteUrl, updatedBlocks, blockId)
        }
    }

    /**
     * Progress updates are ignored during migration.
     */
    override fun onUploadProgress(progress: Int, progressText: String) {
    }
}
