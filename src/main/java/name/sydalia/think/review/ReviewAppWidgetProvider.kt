/*
 * Builds and updates a home-screen widget that shows one block of notes at a time, with buttons to
 * step to the previous or next block. System broadcasts and the widget's own prev, next and
 * refresh broadcasts arrive in onReceive and the standard widget callbacks. Those paths change
 * per-widget state in WidgetStateManager, loading block lists from WidgetDataProvider on the IO
 * dispatcher when needed. Each path ends in renderWidget or showState, which rebuild the whole
 * RemoteViews on the main dispatcher. Work that outlives the callback is wrapped in goAsync, and
 * its finish call sits in a finally block.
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
import android.view.View
import android.widget.RemoteViews

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.ColorResolver
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ThemeHelper
import name.sydalia.think.main.MainActivity

/**
 * Open so subclasses can swap the layout through getLayout, the broadcast target and ComponentName
 * through providerClass, and add their own view changes through onRenderViews, which runs just
 * before every updateAppWidget call.
 */
open class ReviewAppWidgetProvider : AppWidgetProvider() {

    /** 内容状态 */
    private enum class WidgetContentState { LOADING, EMPTY, CONTENT }

    /**
     * The single source of block lists for the refresh and navigation paths; onUpdate also passes
     * it to the state manager.
     */
    private val dataProvider = WidgetDataProvider()

    /**
     * super runs first so the standard widget broadcasts still reach onUpdate, onDeleted and the
     * other callbacks; only the three custom actions are handled after it.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
        context ?: return
        when (intent?.action) {
            ActionPrev -> {
                val widgetId = intent.data?.host?.toIntOrNull() ?: 0
                Logger.tag(TAG).d("onReceive: ActionPrev widgetId=$widgetId")
                handleNavigation(context, false, widgetId)
            }
            ActionNext -> {
                val widgetId = intent.data?.host?.toIntOrNull() ?: 0
                Logger.tag(TAG).d("onReceive: ActionNext widgetId=$widgetId")
                handleNavigation(context, true, widgetId)
            }
            ActionRefresh -> {
                Logger.tag(TAG).d("onReceive: ActionRefresh")
                // Refresh reloads one block list and pushes it to every widget of this provider.
                loadDataAndUpdate(context, null)
            }
        }
    }

    /**
     * Runs when the first instance is placed and fills every current instance with fresh data.
     */
    override fun onEnabled(context: Context) {
        Logger.tag(TAG).d("onEnabled")
        loadDataAndUpdate(context, null)
    }

    /**
     * Called when the last instance is removed, so no widget state needs to survive.
     */
    override fun onDisabled(context: Context?) {
        super.onDisabled(context)
        context ?: return
        // 清理所有 Widget 状态
        WidgetStateManager.getInstance(context).clearAll()
    }

    /**
     * Drops only the state of the removed ids; other instances keep their position.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        context ?: return
        appWidgetIds ?: return
        // 清理被删除 Widget 的状态
        val stateManager = WidgetStateManager.getInstance(context)
        for (id in appWidgetIds) {
            stateManager.removeState(id)
        }
    }

    /**
     * goAsync keeps the broadcast alive while the coroutine runs. State advances on IO, then every
     * id is rendered on Main. Any exception is only logged, and finish always runs.
     */
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        Logger.tag(TAG).d("onUpdate: ids=${appWidgetIds.size}")
        // 更新每个 Widget 实例
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                WidgetStateManager.getInstance(context).advanceOnUpdate(appWidgetIds, dataProvider)
                // Rendering reads the state that advanceOnUpdate has just written, so it must come
                // after that call.
                withContext(Dispatchers.Main) {
                    for (widgetId in appWidgetIds) {
                        renderWidget(context, appWidgetManager, widgetId)
                    }
                }
            } catch (e: Exception) {
                Logger.tag(TAG).e("onUpdate error: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * 渲染单个 Widget 实例
     */
    private fun renderWidget(context: Context, appWidgetManager: AppWidgetManager, widgetId: Int) {
        // A null block sends the widget to the empty layout and stops; otherwise the list view is
        // bound to that block.
        val stateManager = WidgetStateManager.getInstance(context)
        val block = stateManager.getCurrentBlock(widgetId)

        // showState pushes the empty views first, then setupEmptyClickListeners pushes a second
        // full update that adds click intents to the same empty layout.
        if (block == null) {
            // 数据为空
            showState(context, appWidgetManager, widgetId, WidgetContentState.EMPTY)
            // 添加空状态点击监听
            setupEmptyClickListeners(context, appWidgetManager, widgetId)
            return
        }

        // updateAppWidget replaces the whole view set, so background, colors, visibility and alpha
        // are applied again on each render.
        val views = RemoteViews(context.packageName, getLayout())
        applyAlpha(context, views)
        applyWidgetColors(context, views)

        // 显示列表内容
        views.setViewVisibility(R.id.listView, View.VISIBLE)
        views.setViewVisibility(R.id.tvEmpty, View.GONE)
        views.setViewVisibility(R.id.tvLoading, View.GONE)

        // 恢复按钮不透明度
        views.setInt(R.id.ivPrev, "setAlpha", 0xFF)
        views.setInt(R.id.ivNext, "setAlpha", 0xFF)

        // 绑定 ListView
        val serviceIntent = Intent(context, NoteWidgetService::class.java).apply {
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            // Intent equality ignores extras, so the intent's own URI form is copied into data.
            // This keeps each widget id's service intent distinct, so every widget gets its own
            // list adapter instead of sharing one.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        views.setRemoteAdapter(R.id.listView, serviceIntent)

        // 点击笔记跳转
        val templateIntent = MainActivity.openRandomBrowse(context, block)
        views.setPendingIntentTemplate(
            R.id.listView,
            PendingIntent.getActivity(
                context, widgetId, templateIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // 设置顶部栏点击事件
        setupTopBarClickListeners(context, views, widgetId)

        // 子类自定义渲染
        onRenderViews(context, views, widgetId)

        appWidgetManager.updateAppWidget(widgetId, views)
        // The list content comes from the remote adapter, so it must be told to reload its data
        // for the new block.
        appWidgetManager.notifyAppWidgetViewDataChanged(widgetId, R.id.listView)
    }

    /**
     * 设置空状态点击监听
     */
    private fun setupEmptyClickListeners(
        context: Context,
        appWidgetManager: AppWidgetManager,
        widgetId: Int
    ) {
        // Builds a full view set because this update replaces the one just pushed by showState.
        val views = RemoteViews(context.packageName, getLayout())
        applyAlpha(context, views)
        applyWidgetColors(context, views)

        // These views replace those of the empty state, so they carry it again.
        views.setViewVisibility(R.id.listView, View.GONE)
        views.setViewVisibility(R.id.tvEmpty, View.VISIBLE)
        views.setViewVisibility(R.id.tvLoading, View.GONE)
        // 0.3f × 255 = 76.5, truncated to 76 for a dimmed look.
        views.setInt(R.id.ivPrev, "setAlpha", (0.3f * 255).toInt())
        views.setInt(R.id.ivNext, "setAlpha", (0.3f * 255).toInt())

        // 使用不同的 requestCode (widgetId * 10 + offset) 避免冲突
        val quickInputIntent = MainActivity.openQuickWidgetInput(context)
        // Offsets match setupTopBarClickListeners, so each control keeps the same PendingIntent
        // slot in both layouts. For example, widget 7 uses 71 for home and 73 for quick input.
        val baseRequestCode = widgetId * 10

        // Logo/AppName 跳转到首页
        views.setOnClickPendingIntent(
            R.id.tvAppName,
            PendingIntent.getActivity(
                context, baseRequestCode + 1, MainActivity.openHome(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // 添加按钮点击打开快速输入
        views.setOnClickPendingIntent(
            R.id.ivAdd,
            PendingIntent.getActivity(context, baseRequestCode + 3, quickInputIntent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        )

        // 空提示文字点击也打开快速输入
        views.setOnClickPendingIntent(
            R.id.tvEmpty,
            PendingIntent.getActivity(
                context, baseRequestCode + 3, quickInputIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // Subclasses get the same hook on the empty layout as on the content layout.
        onRenderViews(context, views, widgetId)
        appWidgetManager.updateAppWidget(widgetId, views)
    }

    /**
     * 设置顶部栏点击监听器（AppName/Logo、Prev、Add、Next）
     * 使用 widgetId 生成唯一的 requestCode，避免不同 Widget 间冲突
     */
    private fun setupTopBarClickListeners(context: Context, views: RemoteViews, widgetId: Int) {
        // Logo/AppName 跳转到首页
        // 使用 widgetId 生成唯一 requestCode（widgetId * 10 + offset）
        val baseRequestCode = widgetId * 10
        // Uses request codes base+1 through base+4: home, prev, quick input and next.
        views.setOnClickPendingIntent(
            R.id.tvAppName,
            PendingIntent.getActivity(
                context, baseRequestCode + 1, MainActivity.openHome(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // 上一条按钮
        views.setOnClickPendingIntent(
            R.id.ivPrev,
            PendingIntent.getBroadcast(
                context, baseRequestCode + 2, Intent(context, providerClass()).apply {
                    action = ActionPrev
                    // The host carries this widget's id back to onReceive, where toIntOrNull
                    // parses it so navigation acts only on this instance.
                    data = Uri.parse("widget://$widgetId/prev")
                }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // 添加按钮打开快速输入
        views.setOnClickPendingIntent(
            R.id.ivAdd,
            PendingIntent.getActivity(
                context, baseRequestCode + 3,
                MainActivity.openQuickWidgetInput(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )

        // 下一条按钮
        views.setOnClickPendingIntent(
            R.id.ivNext,
            PendingIntent.getBroadcast(
                context, baseRequestCode + 4, Intent(context, providerClass()).apply {
                    action = ActionNext
                    data = Uri.parse("widget://$widgetId/next")
                }, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        )
    }

    /**
     * 处理上一条/下一条导航
     */
    private fun handleNavigation(
        context: Context,
        isNext: Boolean,
        widgetId: Int = 0
    ) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A widgetId of 0 comes from a missing or unparsable host and means every instance.
        val appWidgetIds = if (widgetId != 0) {
            // 指定 widgetId 时只处理该实例
            intArrayOf(widgetId)
        } else {
            // 未指定时处理所有 Widget
            appWidgetManager.getAppWidgetIds(ComponentName(context, providerClass()))
        }

        // Returns before goAsync, so no pending result is left unfinished.
        if (appWidgetIds.isEmpty()) return

        val stateManager = WidgetStateManager.getInstance(context)

        // goAsync 让广播在协程执行期间保持存活，结束后 finish
        val pendingResult = goAsync()
        // Moves and rendering run on Main; only the reload goes to IO.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                for (id in appWidgetIds) {
                    // 尝试在当前索引位置内前进/后退
                    var block = if (isNext) stateManager.moveToNext(id) else stateManager.moveToPrev(id)
                    if (block == null) {
                        // 已到列表边界，重新加载一轮 blockList
                        withContext(Dispatchers.IO) {
                            val blocks = dataProvider.loadBlocks()
                            // A fresh list replaces the exhausted one. renderWidget then shows
                            // whatever block the state manager now reports as current, or the
                            // empty layout if the reload is empty.
                            stateManager.saveBlockList(id, blocks)
                        }
                    }
                    renderWidget(context, appWidgetManager, id)
                }
            } catch (e: Exception) {
                // An exception stops the loop, so any remaining ids in this call are not rendered.
                Logger.tag(TAG).e("handleNavigation error: ${e.message}")
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * 加载数据并更新 Widget
     * @param widgetIds 目标小组件 ID 列表，null 表示全部更新
     */
    private fun loadDataAndUpdate(context: Context, widgetIds: IntArray?) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        // A null argument means every instance of providerClass; every caller here passes null.
        val appWidgetIds = widgetIds ?: appWidgetManager.getAppWidgetIds(
            ComponentName(context, providerClass())
        )

        // Returns before goAsync when no instances exist.
        if (appWidgetIds.isEmpty()) return

        // 显示加载状态
        for (id in appWidgetIds) {
            // The loading views are pushed at once, before the background load starts.
            showState(context, appWidgetManager, id, WidgetContentState.LOADING)
        }


        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // One load serves all instances. Each id then stores the list under its own state,
                // so their positions move independently afterward.
                val blocks = dataProvider.loadBlocks()

                // 保存到 WidgetStateManager（每个 Widget 实例维护独立状态）
                val stateManager = WidgetStateManager.getInstance(context)
                for (id in appWidgetIds) {
                    stateManager.saveBlockList(id, blocks)
                }

                // 渲染所有 Widget 实例
                withContext(Dispatchers.Main) {
                    for (id in appWidgetIds) {
                        renderWidget(context, appWidgetManager, id)
                    }
                }

            } catch (e: Exception) {
                Logger.tag(TAG).e("loadDataAndUpdate failed: ${e.message}")
                // 出错时显示空状态
                for (id in appWidgetIds) {
                    // On failure only showState runs, so these empty views carry no click intents,
                    // unlike renderWidget's empty path.
                    showState(context, appWidgetManager, id, WidgetContentState.EMPTY)
                }
            } finally {
                pendingResult.finish()
            }
        }
    }

    /**
     * 统一显示状态
     */
    private fun showState(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        state: WidgetContentState
    ) {
        // A fresh RemoteViews resets every view not set below to its layout default.
        val views = RemoteViews(context.packageName, getLayout())
        applyAlpha(context, views)
        applyWidgetColors(context, views)

        views.setViewVisibility(R.id.listView, if (state == WidgetContentState.CONTENT) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tvEmpty, if (state == WidgetContentState.EMPTY) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.tvLoading, if (state == WidgetContentState.LOADING) View.VISIBLE else View.GONE)

        // 状态非内容时禁用前后按钮视觉
        val buttonAlpha = if (state == WidgetContentState.CONTENT) 1.0f else 0.3f
        views.setInt(R.id.ivPrev, "setAlpha", (buttonAlpha * 255).toInt())
        views.setInt(R.id.ivNext, "setAlpha", (buttonAlpha * 255).toInt())

        // 子类自定义渲染
        onRenderViews(context, views, appWidgetId)

        appWidgetManager.updateAppWidget(appWidgetId, views)
    }

    /**
     * 子类可重写此方法进行自定义渲染
     */
    protected open fun onRenderViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        // 默认空实现，子类重写
    }

    /**
     * Used for the ComponentName lookup and as the prev and next broadcast target, so a subclass
     * receives its own clicks.
     */
    protected open fun providerClass(): Class<*> = ReviewAppWidgetProvider::class.java

    companion object {
        private const val TAG = "InboxAppWidget"
        /**
         * These strings are compared in onReceive and set as the action on the prev and next
         * broadcast intents.
         */
        const val ActionPrev = "name.sydalia.widget.prev"
        const val ActionNext = "name.sydalia.widget.next"
        const val ActionRefresh = "name.sydalia.widget.refresh"
    }

    /**
     * 选择布局：桌面版使用 desktop_widget_layout，否则使用 review_widget_layout
     */
    protected open fun getLayout(): Int {
        // Every render path builds its views from this layout, so both layouts need the same view
        // ids.
        return if (AppServices.holder.isDesktopVersion()) {
            R.layout.desktop_widget_layout
        } else {
            R.layout.review_widget_layout
        }
    }

    private fun applyAlpha(context: Context, views: RemoteViews) {
        // Divided by 100 below. For example, 60 becomes a view alpha of 0.6f on S and later.
        val alpha = AppSettings.holder.preferences().widgetAlpha()
        val colorItemBk = ColorResolver.getColor(
            ThemeHelper.themedContext(context),
            R.color.colorItemBk
        )

        // From S on, the opaque theme color and a separate view alpha are set. Earlier versions
        // get a single color with the alpha blended in by KeyboardUtils.blender.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            views.setInt(android.R.id.background, "setBackgroundColor", colorItemBk)
            views.setFloat(android.R.id.background, "setAlpha", alpha / 100.0f)
        } else {
            val finalColor = KeyboardUtils.blender.withAlpha(alpha, colorItemBk)
            views.setInt(android.R.id.background, "setBackgroundColor", finalColor)
        }
        Logger.tag(TAG).d("[WIDGET-BG] alpha=$alpha, color=$colorItemBk, darkMode=${ThemeHelper.isDarkMode(context)}")
    }

    /**
     * 应用 Widget 颜色（文字、图标跟随主题）
     */
    private fun applyWidgetColors(context: Context, views: RemoteViews) {
        // 获取当前主题包装的 Context
        val themeContext = ThemeHelper.themedContext(context)

        // 获取跟随主题的颜色
        val textColor = ColorResolver.getColor(themeContext, R.color.main_text_color)
        val textSecondColor = ColorResolver.getColor(themeContext, R.color.colorTextSecond)

        // 应用标题／Logo／AppName 颜色
        views.setTextColor(R.id.tvAppName, textColor)

        // 应用按钮图标颜色
        views.setInt(R.id.ivPrev, "setColorFilter", textColor)
        views.setInt(R.id.ivAdd, "setColorFilter", textColor)
        views.setInt(R.id.ivNext, "setColorFilter", textColor)

        // 应用提示文字颜色
        views.setTextColor(R.id.tvEmpty, textSecondColor)
        views.setTextColor(R.id.tvLoading, textSecondColor)
    }

}
