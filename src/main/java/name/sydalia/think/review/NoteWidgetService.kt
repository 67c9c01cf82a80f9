/*
 * Gives each review widget's list a NoteRemoteViewsFactory bound to that widget's id.
 */
package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.widget.RemoteViewsService

/** Gives a review widget's list its rows: the note the widget shows, and its time. */
class NoteWidgetService : RemoteViewsService() {
    /**
     * An intent without a widget id yields id 0.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        NoteRemoteViewsFactory(applicationContext, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
}
