/*
 * Reuses ReviewAppWidgetProvider's rendering for a small widget, reporting its own class and
 * hiding ivAdd afterwards.
 */
package name.sydalia.think.review

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import name.sydalia.think.R

/**
 * Implementation of App Widget functionality.
 */
class SmallReviewAppWidget : ReviewAppWidgetProvider(){

    override fun providerClass(): Class<*> {
        return SmallReviewAppWidget::class.java
    }

    override fun onRenderViews(context: Context, views: RemoteViews, appWidgetId: Int) {
        super.onRenderViews(context, views, appWidgetId)
        // Runs after super so the parent's rendering cannot reset the visibility.
        views.setViewVisibility(R.id.ivAdd, View.GONE)
    }
}
