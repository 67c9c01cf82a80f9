/*
 * Broadcasts a refresh to the widget receiver, then schedules or cancels the periodic auto-switch
 * work according to the refresh setting, which defaults to on. When none of the app's widgets is
 * placed, it returns before either step.
 */
package name.sydalia.think

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import name.sydalia.think.review.WidgetAutoSwitchWorker
import name.sydalia.think.review.WidgetUpdateReceiver
import java.util.concurrent.TimeUnit

/**
 * Asks the app's home-screen widgets, when any is placed, to show anew (WidgetUpdateReceiver refreshes
 * each one), and keeps the review widgets' automatic switch to their next card scheduled while the
 * auto refresh setting is on.
 */
object WidgetUpdater {
    private const val AUTO_SWITCH = "widgetAutoSwitch"

    fun update(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        // installedProviders lists the widget providers of every app, so only this package's
        // providers are checked for placed ids.
        val placed = manager.installedProviders.any {
            it.provider.packageName == context.packageName && manager.getAppWidgetIds(it.provider).isNotEmpty()
        }
        if (!placed) return
        context.sendBroadcast(Intent(context, WidgetUpdateReceiver::class.java).setAction(WidgetUpdateReceiver.ACTION_UPDATE_WIDGET))
        val work = WorkManager.getInstance(context)
        if (appPrefs().getBoolean(CloudSettings.widgetRefreshKey(), true)) {
            val request = PeriodicWorkRequestBuilder<WidgetAutoSwitchWorker>(30, TimeUnit.MINUTES).build()
            // KEEP leaves an existing schedule running, so repeated calls do not restart its
            // 30-minute period.
            work.enqueueUniquePeriodicWork(AUTO_SWITCH, ExistingPeriodicWorkPolicy.KEEP, request)
        } else {
            work.cancelUniqueWork(AUTO_SWITCH)
        }
    }
}
