package name.sydalia.think

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/** Asks each of the app's home-screen widget providers to redraw its widgets. */
object WidgetUpdater {
    fun update(context: Context) {
        val manager = AppWidgetManager.getInstance(context) ?: return
        for (info in manager.installedProviders.filter { it.provider.packageName == context.packageName }) {
            val ids = manager.getAppWidgetIds(info.provider)
            if (ids.isEmpty()) continue
            context.sendBroadcast(
                Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(info.provider)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            )
        }
    }
}
