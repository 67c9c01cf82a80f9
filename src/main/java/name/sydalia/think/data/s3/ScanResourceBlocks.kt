package name.sydalia.think.data.s3

import name.sydalia.think.entity.XBlock

/**
 * 批量迁移：扫描数据块
 *
 * 从数据库读取所有块。
 *
 * @return XBlock 列表
 */
internal suspend fun S3ConfigActivity.scanResourceBlocks(): List<XBlock> {
    // Reads every block through the same object that later applies the updates.
    return getBlockRepository().queryAllBlocks()
}
