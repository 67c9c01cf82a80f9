/*
 * Draws a tiny home-screen card that shows one note at a time and pages only when the user taps
 * the previous or next arrow. System updates, refresh broadcasts and arrow taps all finish in
 * renderWidget. renderWidget reads a widget id's current block from WidgetStateManager and passes
 * the text to renderText, which builds the RemoteViews. Block lists come from WidgetDataProvider
 * on Dispatchers.IO and are saved per widget id before rendering, because rendering reads only the
 * saved state. Each background path keeps the broadcast alive with goAsync and releases it in a
 * finally block.
 */
package name.sydalia.think.review

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.AppSettings
import name.sydalia.think.ColorResolver
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.Logger
import name.sydalia.think.ThemeHelper
import name.sydalia.think.R
import name.sydalia.think.entity.XBlock
import name.sydalia.think.main.MainActivity

/**
 * 超小尺寸回顾桌面组件
 * 
 * - 仅支持手动翻页
 */
class UltraSmallReviewAppWidget : AppWidgetProvider() {

    /**
     * Per-widget positions and block lists are kept through WidgetStateManager rather than in
     * fields of this provider instance.
     */
    private val dataProvider = WidgetDataProvider()

    companion object {
        private const val TAG = "UltraSmallWidget"
    }

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Logger.tag(TAG).debug("onUpdate: ids=${appWidgetIds.size}")
        // goAsync lets the coroutine run after onUpdate returns; finishing in the finally block
        // releases the broadcast even if advancing or rendering throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // State is advanced on the IO thread before the main-thread draw, so renderWidget
                // picks up the new current block for each id.
                WidgetStateManager.getInstance(context).advanceOnUpdate(appWidgetIds, dataProvider)
                withContext(Dispatchers.Main) {
                    for (appWidgetId in appWidgetIds) {
                        renderWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            } catch (e: Exception) {
                Logger.tag(TAG).error("onUpdate error: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    override fun onEnabled(context: Context) {
        Logger.tag(TAG).debug("onEnabled")
        // Passing null makes loadData look up every placed instance of this provider rather than a
        // given set of ids.
        loadData(context, null)
    }

    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        // 不停定时器（无定时器）
    }

    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        // Both parameters are nullable in this signature; if either is null, no state is removed.
        context ?: return
        appWidgetIds ?: return
        val manager = WidgetStateManager.getInstance(context)
        for (id in appWidgetIds) {
            manager.removeState(id)
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // The superclass call dispatches the standard widget actions to onUpdate, onDeleted and
        // the others before the custom actions below are matched.
        super.onReceive(context, intent)
        context ?: return
        when (intent?.action) {
            ReviewAppWidgetProvider.ActionRefresh -> {
                Logger.tag(TAG).debug("onReceive: ActionRefresh")
                loadData(context, null)
            }
            ReviewAppWidgetProvider.ActionNext -> {
                val widgetId = intent.data?.host?.toIntOrNull() ?: 0
                navigate(context, isNext = true, widgetId = widgetId)
            }
            ReviewAppWidgetProvider.ActionPrev -> {
                val widgetId = intent.data?.host?.toIntOrNull() ?: 0
                navigate(context, isNext = false, widgetId = widgetId)
            }
        }
    }

    private fun loadData(context: Context, appWidgetIds: IntArray?) {
        val manager = AppWidgetManager.getInstance(context)
        val ids = appWidgetIds ?: manager.getAppWidgetIds(
            ComponentName(context, UltraSmallReviewAppWidget::class.java)
        )
        // With no placed widgets, nothing is fetched and goAsync is never called.
        if (ids.isEmpty()) return
        for (id in ids) {
            // The placeholder is pushed at once, before the fetch; isLoading selects the secondary
            // text color.
            renderText(context, manager, id, "加载中...", isLoading = true)
        }
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val stateManager = WidgetStateManager.getInstance(context)
                // One fetch serves all ids, and the same list is saved under each of them before
                // any rendering.
                val blocks = dataProvider.loadBlocks()
                for (id in ids) {
                    stateManager.saveBlockList(id, blocks)
                }
                withContext(Dispatchers.Main) {
                    for (id in ids) {
                        renderWidget(context, manager, id)
                    }
                }
            } catch (e: Exception) {
                Logger.tag(TAG).error("loadData error: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun navigate(context: Context, isNext: Boolean, widgetId: Int = 0) {
        val manager = AppWidgetManager.getInstance(context)
        // A widget id of 0 fans the move out to all placed widgets, each stepping its own
        // position.
        val ids = if (widgetId != 0) intArrayOf(widgetId)
            else manager.getAppWidgetIds(ComponentName(context, UltraSmallReviewAppWidget::class.java))
        if (ids.isEmpty()) return
        val stateManager = WidgetStateManager.getInstance(context)
        val pendingResult = goAsync()
        // This coroutine runs on Main for rendering and switches to IO only for a reload.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                for (id in ids) {
                    val block = if (isNext) stateManager.moveToNext(id) else stateManager.moveToPrev(id)
                    // A null result from the move is taken to mean there is no block to show. The
                    // list is then reloaded and saved, and renderWidget shows whatever is current
                    // afterwards, or the empty text.
                    if (block == null) {
                        withContext(Dispatchers.IO) {
                            stateManager.saveBlockList(id, dataProvider.loadBlocks())
                        }
                    }
                    renderWidget(context, manager, id)
                }
            } catch (e: Exception) {
                Logger.tag(TAG).error("navigate error: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    private fun renderWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        val stateManager = WidgetStateManager.getInstance(context)
        val block = stateManager.getCurrentBlock(appWidgetId)
        if (block == null) {
            // The empty state reuses the loading style, and because no block is passed, a card tap
            // opens quick input.
            renderText(context, appWidgetManager, appWidgetId, "暂无笔记", isLoading = true)
            return
        }
        val rawContent = WidgetUtils.cleanMarkdown(block.content ?: "", singleLine = false)
        // For a block titled "Idea" with content "# Plan", the shown text is "Idea: " followed by
        // whatever cleanMarkdown returns for "# Plan". A blank title shows the cleaned content
        // alone.
        val displayText = if (!block.title.isNullOrBlank()) {
            "${block.title}: $rawContent"
        } else {
            rawContent
        }
        renderText(context, appWidgetManager, appWidgetId, displayText, isLoading = false, block)
    }

    private fun renderText(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        text: String,
        isLoading: Boolean,
        block: XBlock? = null,
    ) {
        val localContext = ThemeHelper.themedContext(context)
        // A fresh RemoteViews is built on every call, so all colors and click targets are set
        // again each time before updateAppWidget replaces the old views.
        val views = RemoteViews(context.packageName, R.layout.review_widget_ultra_small_layout)
        val prefs = AppSettings.AppHolder.getPrefs()
        val alpha = prefs.getWidgetAlpha()
        val bgColor = ColorResolver.getColor(localContext, R.color.colorItemBk)
        // On Android 12 and later, the setting is treated as a percentage and applied as view
        // alpha, so 60 becomes 0.6f. Older versions get the color returned by
        // KeyboardUtils.applyAlpha from the same setting instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setInt(android.R.id.background, "setBackgroundColor", bgColor)
            views.setFloat(android.R.id.background, "setAlpha", alpha / 100f)
        } else {
            val alphaColor = KeyboardUtils.applyAlpha(alpha, bgColor)
            views.setInt(android.R.id.background, "setBackgroundColor", alphaColor)
        }
        Logger.tag(TAG).debug("[WIDGET-BG] alpha=$alpha, color=$bgColor, darkMode=${ThemeHelper.isDarkMode(context)}")

        views.setTextViewText(R.id.tvContent, text)
        val textColor = if (isLoading) {
            ColorResolver.getColor(localContext, R.color.colorTextSecond)
        } else {
            ColorResolver.getColor(localContext, R.color.colorTextFirst)
        }
        views.setTextColor(R.id.tvContent, textColor)

        val themeTextColor = ColorResolver.getColor(localContext, R.color.main_text_color)
        views.setTextColor(R.id.tvAppName, themeTextColor)
        val navColor = ColorResolver.getColor(localContext, R.color.main_text_color)
        views.setInt(R.id.ivPrev, "setColorFilter", navColor)
        views.setInt(R.id.ivNext, "setColorFilter", navColor)

        // 点击 APP 名称 → 打开 APP
        val openAppIntent = MainActivity.openHome(context)
        // Request codes are appWidgetId * 10 plus an offset per target: 1 for the app name, 2 for
        // previous, 4 for next and 5 for the card. Widget 7 therefore uses 71, 72, 74 and 75, so
        // FLAG_UPDATE_CURRENT does not let one target or widget overwrite another's intent.
        views.setOnClickPendingIntent(R.id.tvAppName,
            PendingIntent.getActivity(context, appWidgetId * 10 + 1, openAppIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        // 点击上一张
        val prevIntent = Intent(context, UltraSmallReviewAppWidget::class.java).apply {
            action = ReviewAppWidgetProvider.ActionPrev
            // The host carries the widget id back to onReceive, and the differing path keeps the
            // previous and next intents distinct.
            data = Uri.parse("widget://$appWidgetId/prev")
        }
        views.setOnClickPendingIntent(R.id.ivPrev,
            PendingIntent.getBroadcast(context, appWidgetId * 10 + 2, prevIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        // 点击下一张
        val nextIntent = Intent(context, UltraSmallReviewAppWidget::class.java).apply {
            action = ReviewAppWidgetProvider.ActionNext
            data = Uri.parse("widget://$appWidgetId/next")
        }
        views.setOnClickPendingIntent(R.id.ivNext,
            PendingIntent.getBroadcast(context, appWidgetId * 10 + 4, nextIntent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))

        // 点击卡片区域 → 跳转浏览页面
        if (block != null) {
            // With a block shown, a card tap opens browsing on that block.
            val browseIntent = MainActivity.openRandomBrowse(context, block)
            views.setOnClickPendingIntent(R.id.tvContent,
                PendingIntent.getActivity(context, appWidgetId * 10 + 5, browseIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            val inputIntent = MainActivity.openQuickWidgetInput(context)
            views.setOnClickPendingIntent(R.id.tvContent,
                PendingIntent.getActivity(context, appWidgetId * 10 + 5, inputIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        }

        // The whole view set is pushed, replacing the widget's previous RemoteViews.
        appWidgetManager.updateAppWidget(appWidgetId, views)
    }
}
