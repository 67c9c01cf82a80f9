package name.sydalia.think.data.s3

import androidx.lifecycle.lifecycleScope
import name.sydalia.think.S3Presenter
import name.sydalia.think.UploadInfo
import name.sydalia.think.entity.XResourceInfo

/**
 * 配置上传回调
 *
 * @param s3Presenter S3 上传程序
 * @param uploadInfo 上传信息
 * @param resource 要上传的资源
 * @param updatedBlocks 已更新的块数据
 * @param blockId 块 ID
 */
internal fun S3ConfigActivity.s3MigrationUpload(
    s3Presenter: S3Presenter,
    uploadInfo: UploadInfo,
    resource: XResourceInfo,
    updatedBlocks: MutableMap<Long, MutableList<XResourceInfo>>,
    blockId: Long
) {
    // Each upload gets its own callback bound to this resource and block, so its result is
    // credited to the right block.
    s3Presenter.upload(this, lifecycleScope, uploadInfo, S3MigrationUploadCallback(this, resource, updatedBlocks, blockId))
}
