/*
 * Reacts to the app's update action by refreshing each home-screen widget provider that currently
 * has instances. Three providers receive the refresh action defined on ReviewAppWidgetProvider.
 * The write widget instead receives the standard widget update broadcast with its ids attached.
 * Providers are handled in sequence inside one try, so an exception skips the remaining ones and
 * is only logged.
 */
package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import name.sydalia.think.AppLog

/**
 * 接收 Widget 更新广播，触发 Widget 1-4 的刷新。
 */
class WidgetUpdateReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // Without a context no provider can be looked up, so the broadcast is ignored.
        if (context == null) return

        // Any other or missing action falls through and does nothing.
        when (intent?.action) {
            ACTION_UPDATE_WIDGET -> {
                AppLog.ErrorLoggerHolder.error("[WidgetUpdateReceiver] received update broadcast")
                triggerWidgetUpdate(context)
            }
        }
    }

    private fun triggerWidgetUpdate(context: Context) {
        try {
            // Widget 1-3: 发送刷新广播
            updateWidgetClass(context, ReviewAppWidgetProvider::class.java)
            updateWidgetClass(context, SmallReviewAppWidget::class.java)
            updateWidgetClass(context, UltraSmallReviewAppWidget::class.java)

            // Widget 4: 全量刷新
            updateWriteWidget(context)
        } catch (e: Exception) {
            AppLog.ErrorLoggerHolder.error("[WidgetUpdateReceiver] error: ${e.message}")
        }
    }

    /**
     * Targets providerClass explicitly and skips the broadcast when no widget of that class is
     * placed; no ids are sent.
     */
    private fun updateWidgetClass(context: Context, providerClass: Class<*>) {
        val mgr = AppWidgetManager.getInstance(context)
        val ids = mgr.getAppWidgetIds(ComponentName(context, providerClass))
        if (ids.isEmpty()) return

        // 通过 sendBroadcast 触发 Provider 的刷新 action
        val intent = Intent(context, providerClass).apply {
            action = ReviewAppWidgetProvider.ActionRefresh
        }
        context.sendBroadcast(intent)
    }

    private fun updateWriteWidget(context: Context) {
        val mgr = AppWidgetManager.getInstance(context)
        val cn = ComponentName(context, ReviewWriteWidgetProvider::class.java)
        val ids = mgr.getAppWidgetIds(cn)
        if (ids.isEmpty()) return

        val intent = Intent(context, ReviewWriteWidgetProvider::class.java).apply {
            // The ids are attached because the standard update action names which widgets to
            // redraw.
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        context.sendBroadcast(intent)
    }

    companion object {
        private const val TAG = "WidgetUpdateReceiver"

        /**
         * 发送此 action 可触发 Widget 刷新。
         */
        const val ACTION_UPDATE_WIDGET = "name.sydalia.think.action.UPDATE_WIDGET"
    }
}
