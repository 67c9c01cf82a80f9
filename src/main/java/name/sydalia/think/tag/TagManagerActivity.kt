/*
 * Hub screen for tag maintenance, where onCreate wires each button or card to a handler that opens
 * another screen or the feedback helper. The top and bottom buttons share one preview screen and
 * tell it which end to use through an intent extra. The AI insight card is shown only to pro
 * users. openTagInsight also limits non-pro use to once per calendar day, using a date stored in
 * AppSettings.cloudSettings.
 */
package name.sydalia.think.tag

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.material.button.MaterialButton
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseActivity2
import name.sydalia.think.FeedbackHelper
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.TagPosition
import name.sydalia.think.ToastUtils
import name.sydalia.think.main.sort.SortTagActivity
import name.sydalia.think.tag.insight.TagInsightActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 标签管理中心。
 *
 *   - 置顶 / 底部标签分别进预览页处理
 *   - 整理标签 / 空标签清理 / AI 标签洞察入口
 *   - 报错 / 优化反馈
 */
class TagManagerActivity : BaseActivity2() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_manager)
        setupActionBar(true, "标签管理")

        findViewById<MaterialButton>(R.id.btn_position_top).setOnClickListener { onTopPositionClick(it) }
        findViewById<MaterialButton>(R.id.btn_position_bottom).setOnClickListener { onBottomPositionClick(it) }

        findViewById<View>(R.id.card_sort_tag).setOnClickListener { onSortTagClick(it) }
        findViewById<View>(R.id.card_empty_tag_cleanup).setOnClickListener { onEmptyTagCleanupClick(it) }
        findViewById<View>(R.id.card_ai_tag_insight).apply {
            // Visibility is set only here, so a change in pro status while this screen is open
            // shows only after the activity is recreated.
            visibility = if (ProManager.isPro()) View.VISIBLE else View.GONE
            setOnClickListener { onAiTagInsightClick(it) }
        }
        findViewById<View>(R.id.card_feedback).setOnClickListener { onFeedbackClick(it) }
    }

    private fun onTopPositionClick(view: View) {
        openTagNormalizePreview(TagPosition.TOP)
    }

    private fun onBottomPositionClick(view: View) {
        openTagNormalizePreview(TagPosition.BOTTOM)
    }

    private fun onSortTagClick(view: View) {
        SortTagActivity.start(this)
    }

    private fun onEmptyTagCleanupClick(view: View) {
        startActivity(Intent(this, EmptyTagCleanupActivity::class.java))
    }

    private fun onAiTagInsightClick(view: View) {
        openTagInsight()
    }

    private fun onFeedbackClick(view: View) {
        FeedbackHelper.openFeedback(this)
    }

    private fun openTagNormalizePreview(position: TagPosition) {
        // The enum travels as its name string, so the preview screen must map it back using the
        // same TagPosition constant names.
        startActivity(
            Intent(this, TagNormalizePreviewActivity::class.java)
                .putExtra(TagNormalizePreviewActivity.EXTRA_POSITION, position.name)
        )
    }

    private fun openTagInsight() {
        // 非会员每天只能使用一次
        if (!ProManager.isPro()) {
            // The yyyyMMdd pattern gives one eight-digit key per day in the device's default time
            // zone, and Locale.ENGLISH keeps the digits ASCII so that matching days compare equal
            // as strings.
            val todayDate = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
                .format(Date())
            if (todayDate == AppSettings.cloudSettings.lastInsightDate) {
                ToastUtils.show("今天已用过 AI 标签洞察,明天再来吧")
                return
            } else {
                // The day is saved before the insight screen opens, so leaving that screen at once
                // still uses up today's turn.
                AppSettings.cloudSettings.lastInsightDate = todayDate
            }
        }
        startActivity(Intent(this, TagInsightActivity::class.java))
    }
}
