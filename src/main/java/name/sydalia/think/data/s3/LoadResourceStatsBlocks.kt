package name.sydalia.think.data.s3

import name.sydalia.think.entity.XBlock

/**
 * 加载资源统计相关的数据块
 *
 * 从数据库读取所有块。
 *
 * @return XBlock 列表
 */
internal suspend fun S3ConfigActivity.loadResourceStatsBlocks(): List<XBlock> {
    // Same full read of all blocks as the migration scan.
    return getBlockRepository().queryAllBlocks()
}
