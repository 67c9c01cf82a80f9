package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.content.Context

/**
 * Renders ids in array order; an empty array renders nothing.
 */
private suspend fun renderWidgetsState(ids: IntArray, provider:ReviewAppWidgetProvider, context: Context, appWidgetManager: AppWidgetManager) {
    ids.forEach { id ->
        provider.renderWidget(context, appWidgetManager, id)
    }
}
