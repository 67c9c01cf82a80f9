/*
 * Builds a debug screen for promo activities that come from the server config. On creation,
 * refreshDebugInfo reads the config and fills three TextViews: one status block per activity, the
 * dismissed IDs from DismissStore, and a JSON dump of the activity list. The public methods that
 * take a View act as click handlers. One shows PromoDialogs for the first active configured
 * activity, three show hard-coded sample promos, and one clears DismissStore and then renders the
 * screen again. Nothing is cached, so each handler reads the config again through loadConfig.
 */
package name.sydalia.think.activity

import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Locale
import name.sydalia.account.entity.ActivityPromo
import name.sydalia.account.entity.AppServerConfig
import name.sydalia.account.entity.Highlight
import name.sydalia.think.BaseActivity2
import name.sydalia.think.ConfigHolder
import name.sydalia.think.DismissStore
import name.sydalia.think.JsonHelper
import name.sydalia.think.PromoDialogs
import name.sydalia.think.R

/**
 * 活动调试页。
 *
 * 用于直观验证：
 * - 服务端是否返回了 activities 字段
 * - 每个活动是否有效（时间范围内）
 * - 本地 dismiss 状态
 * - 一键弹窗（通过 PromoDialogs）
 * - 原始 JSON 数据
 */
class ActivityDebugActivity : BaseActivity2() {

    private val configHolder: ConfigHolder = ConfigHolder()
    private val jsonHolder: JsonHelper = JsonHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before refreshDebugInfo runs, because that method looks up its
        // TextViews by ID.
        setContentView(R.layout.activity_activity_debug)
        refreshDebugInfo()
    }

    /**
     * 读取服务端配置。
     */
    private fun loadConfig(): AppServerConfig? {
        return configHolder.getServerConfig()
    }

    /**
     * 为每个活动生成描述性 debug 输出
     */
    private fun refreshDebugInfo() {
        // A null config and a config with null activities both lead to the "no configuration"
        // message below.
        val config = loadConfig()
        val activities = config?.activities

        val tvActivities = findViewById<TextView>(R.id.tvActivityInfo)
        val tvDismissed = findViewById<TextView>(R.id.tvDismissedIds)
        val tvRawJson = findViewById<TextView>(R.id.tvRawJson)

        if (activities.isNullOrEmpty()) {
            tvActivities.text = "服务端无活动配置\n\n可能原因：\n1. box-pay.json 中 activities 为空\n2. 配置未拉取到本地\n3. PayServerInfo 未解析 activities 字段"
        } else {
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val sb = StringBuilder()
            sb.appendLine("共 ${activities.size} 个活动\n")

            activities.forEachIndexed { index, activityPromo ->
                val isActive = activityPromo.isStarted && !activityPromo.isExpired
                val dismissed = DismissStore.isDismissed(activityPromo.id)
                // The order of these cases matters. An inactive activity shows the time status
                // even if it was dismissed, so the dismissed mark only appears for activities
                // inside their time window.
                val statusText = when {
                    !isActive -> "⏰ 未开始/已过期"
                    dismissed -> "✕ 已关闭"
                    else -> "✓ 活跃中"
                }

                sb.appendLine("【${index + 1}】${activityPromo.title}")
                sb.appendLine("  ID: ${activityPromo.id}")
                sb.appendLine("  类型: ${activityPromo.type} | 目标: ${activityPromo.targetUsers}")
                sb.appendLine("  状态: $statusText")
                sb.appendLine("  副标题: ${activityPromo.subtitle}")
                sb.appendLine("  按钮: ${activityPromo.actionText} → ${activityPromo.actionUrl}")
                // The pill line is skipped when pillText is null or empty. The other fields are
                // printed even when they are null.
                if (!activityPromo.pillText.isNullOrEmpty()) {
                    sb.appendLine("  Pill: ${activityPromo.pillText}")
                }
                sb.appendLine("  开始: ${activityPromo.startTime}")
                sb.appendLine("  结束: ${activityPromo.endTime}")
                sb.appendLine()
            }

            tvActivities.text = sb.toString()
        }

        // 已关闭 ID
        val dismissed = DismissStore.getDismissedIds()
        // Prints one ID per line, or a placeholder when nothing has been dismissed.
        tvDismissed.text = if (dismissed.isEmpty()) "无" else dismissed.joinToString("\n")

        // 原始 JSON
        tvRawJson.text = if (activities != null) {
            jsonHolder.setPrettyPrinting()
                .disableHtmlEscaping()
                .create()
                .toJson(activities)
        } else {
            "无数据"
        }
    }

    /**
     * 通过 Toast 提示重启 App 以拉取最新配置
     */
    fun refreshConfig(view: View) {
        // This only shows a hint. The config is not fetched again here.
        Toast.makeText(
            this,
            "请重启 App 触发 appInit 拉取最新配置",
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * 从配置中挑选第一个有效活动，弹出促销弹窗
     */
    fun showPromoDialog(view: View) {
        val config = loadConfig()
        val activities = config?.activities

        if (activities.isNullOrEmpty()) {
            Toast.makeText(this, "没有活动配置", Toast.LENGTH_SHORT).show()
            return
        }

        // This uses the same active test as the status text but does not skip dismissed
        // activities, so a dismissed activity can still be shown from here.
        val validActivity = activities.filter { it.isStarted && !it.isExpired }
        if (validActivity.isEmpty()) {
            Toast.makeText(this, "没有活跃的活动（检查时间范围）", Toast.LENGTH_SHORT).show()
            return
        }

        // Shows the first active activity in config order.
        PromoDialogs.show(this, validActivity.first())
    }

    /**
     * 测试特性列表样式
     */
    fun testPromoDialog1(view: View) {
        val features = listOf(
            Highlight("笔记关联", "在不同笔记间建立关联关系"),
            Highlight("S3 云存储", "数据存储在 S3 云盘上"),
            Highlight("Markdown", "使用 Markdown 模式编辑笔记"),
            Highlight("Memos 同步", "发布笔记到 Memos 网页端")
        )
        // Sample promo with a highlight list and dismissible set to false. It goes straight to
        // PromoDialogs without the time filter that showPromoDialog applies.
        val promo = ActivityPromo(
            id = "test-debug-promo-sale",
            type = "promo",
            title = "618 年中大促",
            subtitle = "PRO 会员限时特惠，年费 ¥49 起，永久版直降 ¥20",
            actionText = "立即抢购",
            actionUrl = "inbox://pay",
            secondaryActionText = "查看活动规则",
            secondaryActionUrl = "https://docs.example/inbox/guide.html",
            startTime = "2026-01-01T00:00:00Z",
            endTime = "2026-12-31T23:59:59Z",
            targetUsers = "all",
            pillText = "限时特惠",
            highlights = features,
            dismissible = false
        )
        PromoDialogs.show(this, promo)
    }

    /**
     * 测试无特性列表样式
     */
    fun testPromoDialog2(view: View) {
        // Same kind of sample without highlights, to show the dialog with no feature list.
        val promo = ActivityPromo(
            id = "test-debug-promo-gift",
            type = "promo",
            title = "PRO 专属：免费领取 PassBox PRO",
            subtitle = "下载 PassBox 登录同一账号即可激活密码库云同步",
            actionText = "去下载 PassBox",
            actionUrl = "https://docs.example/passbox/download.html",
            secondaryActionText = "了解详情",
            secondaryActionUrl = "https://www.pgyer.com/passbox-android",
            startTime = "2026-01-01T00:00:00Z",
            endTime = "2026-12-31T23:59:59Z",
            targetUsers = "all",
            pillText = "PRO 专属",
            dismissible = false
        )
        PromoDialogs.show(this, promo)
    }

    /**
     * 测试新功能公告样式
     */
    fun testPromoDialog3(view: View) {
        val features = listOf(
            Highlight("智能标签", "AI 读取笔记内容，自动推荐合适的标签"),
            Highlight("批量处理", "一键为多篇历史笔记补充标签")
        )
        // dismissible is not passed here, so the ActivityPromo constructor default applies.
        val promo = ActivityPromo(
            id = "test-debug-promo-feature",
            type = "promo",
            title = "AI 智能分类已上线",
            subtitle = "一键为笔记生成标签，让知识库自动井井有条",
            actionText = "立即体验",
            actionUrl = "inbox://pay",
            secondaryActionText = "查看使用教程",
            secondaryActionUrl = "https://docs.example/inbox/guide.html",
            startTime = "2026-01-01T00:00:00Z",
            endTime = "2026-12-31T23:59:59Z",
            targetUsers = "all",
            pillText = "新功能",
            highlights = features
        )
        PromoDialogs.show(this, promo)
    }

    /**
     * 清除所有已关闭标记，恢复可弹窗状态
     */
    fun clearAllDismissed(view: View) {
        // Clears every dismissed mark, then renders the screen again so the statuses and the
        // dismissed list update right away.
        DismissStore.clearAll()
        refreshDebugInfo()
        Toast.makeText(this, "已清除所有关闭标记", Toast.LENGTH_SHORT).show()
    }
}
