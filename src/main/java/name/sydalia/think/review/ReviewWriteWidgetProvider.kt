/*
 * Builds one themed RemoteViews per widget instance and pushes it through AppWidgetManager.
 * onUpdate hands the ids to updateWidgets, which calls updateAppWidget once per id. Each view
 * takes its text and background colours from ThemeHelper.themedContext, and a tap on the content
 * opens MainActivity. onReceive only delegates to AppWidgetProvider, which routes update
 * broadcasts to onUpdate.
 */
package name.sydalia.think.review

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ThemeHelper
import name.sydalia.think.main.MainActivity

/**
 * 写想法/写日记 Widget Provider。
 */
class ReviewWriteWidgetProvider : AppWidgetProvider(){
    private val TAG = "ReviewAppWidgetProvider"

    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager?, appWidgetId: Int) {
        val views = RemoteViews(context.packageName, layout)
        // Colours are resolved through the themed context rather than the incoming context, so
        // they match ThemeHelper's theme.
        val appThemeContext = ThemeHelper.themedContext(context)
        views.setTextColor(R.id.reviewContent, appThemeContext.getColor(R.color.colorTextMain))

        // 读取条目背景颜色
        val itemBgColor = appThemeContext.getColor(R.color.colorItemBk)

        // 设置背景颜色 - 使用 ARGB 格式的颜色值
        views.setInt(android.R.id.background, "setBackgroundColor", itemBgColor)

        // 添加调试日志，记录背景颜色、深色模式状态等
        Logger.tag(TAG).log("[WIDGET-BG] color=$itemBgColor, darkMode=${ThemeHelper.isDarkMode(context)}")

        val intent = MainActivity.createIntent(context)
        // The request code is fixed at 3 for every widget id, so with FLAG_UPDATE_CURRENT all
        // instances share one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        views.setOnClickPendingIntent(R.id.llContent, pendingIntent)
        // A null manager means the views are built but never pushed.
        appWidgetManager?.updateAppWidget(appWidgetId, views)
    }

    private val layout: Int
        get() = R.layout.review_widget_write_layout

    private fun updateWidgets(context: Context, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        // A null id array updates nothing.
        appWidgetIds?.forEach {
            updateAppWidget(context, appWidgetManager, it)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
       updateWidgets(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        super.onReceive(context, intent)
    }
}
