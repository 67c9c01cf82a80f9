/*
 * Thin loader for widget code: fetches review blocks through BiLinkRepository using the current
 * review rule and datastudio setting, or one block by id.
 */
package name.sydalia.think.review

import name.sydalia.think.AppSettings
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.ReviewRuleSetting
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewRule

/**
 * 数据拉取助手
 */
class WidgetDataProvider {

    private val blockRepo = BiLinkRepository
    private val ruleSetting = ReviewRuleSetting()

    suspend fun loadBlocks() : List<XBlock>?{
        // The rule and setting are read on every call, so changes apply from the next load.
        val rule = ruleSetting.getRule()
        val datastudioEnable = AppSettings.instance().datastudioEnable()
        return blockRepo.loadReviewBlocks(rule, datastudioEnable)
    }

    suspend fun getBlockById(blockId: Long) : XBlock?{
        return blockRepo.getBlockById(blockId)
    }

}
