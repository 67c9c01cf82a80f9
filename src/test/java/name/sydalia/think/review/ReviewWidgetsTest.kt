/*
 * Tests the review widgets through Robolectric's shadow AppWidgetManager. Placing a widget binds
 * its id and sends a system broadcast to its provider, and the views the shadow inflates are then
 * read and clicked. The current note of each widget is read from WidgetStateManager, which turns
 * on next and previous taps and update broadcasts. The list rows are built the way a home screen
 * gets them, through NoteWidgetService. Other tests cover empty states, the write widget,
 * refreshes after a saved review rule, and automatic switching run by WorkManager.
 */
package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_DELETED
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_ENABLED
import android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import name.sydalia.base.entity.Wrap
import name.sydalia.think.DateUtils
import name.sydalia.think.R
import name.sydalia.think.ReviewRuleHolder
import name.sydalia.think.WidgetUpdater
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.app
import name.sydalia.think.broadcastIntents
import name.sydalia.think.appPrefs
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.insertRow
import name.sydalia.think.main.MainActivity
import name.sydalia.think.main.input.QuickInputActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class ReviewWidgetsTest {
    /**
     * A getter, so each use fetches the shadow of the app's AppWidgetManager again.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(app()))

    private fun note(title: String?, content: String, published: Long) =
        insertRow("block", "title" to title, "content" to content, "published" to published)

    /** The user places widget [id] of [provider]; the system sends [action]. */
    private fun place(id: Int, provider: Class<*>, action: String = ACTION_APPWIDGET_ENABLED) {
        // The id is bound before the broadcast, so the provider's update finds the widget.
        widgets.addBoundWidget(id, AppWidgetProviderInfo().apply { this.provider = ComponentName(app(), provider) })
        system(action, provider, id)
    }

    /** The system's broadcast to [provider]; its data keeps Robolectric from handing it to every provider. */
    private fun system(action: String, provider: Class<*>, vararg ids: Int) = app().sendBroadcast(
        Intent(action, Uri.parse("system://$action")).setClass(app(), provider)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, ids[0])
    )

    /**
     * Reads a view from the shadow's inflated copy of the widget's latest RemoteViews.
     */
    private fun view(id: Int, viewId: Int): View = widgets.getViewFor(id).findViewById(viewId)

    private fun text(id: Int, viewId: Int) = (view(id, viewId) as TextView).text.toString()

    /** Taps a view of widget [id]; the screen it opened, if any. */
    private fun tap(id: Int, viewId: Int): String? {
        view(id, viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app()).nextStartedActivity?.component?.className
    }

    /**
     * The content of the widget's current note, or null once the widget's state is dropped.
     */
    private fun current(id: Int) = WidgetStateManager.getInstance(app()).getCurrentBlock(id)?.content

    /** The texts of widget [id]'s list rows, as the list service gives them to the home screen. */
    private fun rows(id: Int): List<String> {
        // Creates the list service, gets the factory for the widget id, and applies each row's
        // RemoteViews into a FrameLayout parent. It keeps only the visible TextViews' texts.
        val factory = Robolectric.setupService(NoteWidgetService::class.java)
            .onGetViewFactory(Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id))
        return (0 until factory.count).flatMap { row ->
            val item = factory.getViewAt(row).apply(app(), FrameLayout(app())) as android.view.ViewGroup
            (0 until item.childCount).map { item.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.map { it.text.toString() }
        }
    }

    @Test
    fun theReviewWidgetShowsTheRulesNotesTurnsOpensTheAppAndDropsItsState() {
        note("Plan", "- [ ] buy **milk**\n> keep `calm`", 1000)
        note(null, "second", 2000)
        place(3, ReviewAppWidgetProvider::class.java)
        waitUntil { view(3, R.id.listView).visibility == View.VISIBLE }
        // Only the current note is listed, as three texts: its title, its body and its formatted
        // time. The task marker and quote marker are replaced by symbols, and the bold and code
        // markup are dropped.
        assertEquals(listOf("Plan", "\u2610 buy milk\n\u258D keep calm", DateUtils.formatTime(Date(1000))), rows(3))
        tap(3, R.id.ivNext)
        waitUntil { current(3) == "second" }
        tap(3, R.id.ivNext)
        // A second next turns from the last note back to the first.
        waitUntil { current(3)!!.startsWith("- [ ]") }
        assertEquals(MainActivity::class.java.name, tap(3, R.id.tvAppName))
        assertEquals(QuickInputActivity::class.java.name, tap(3, R.id.ivAdd))
        // The delete broadcast clears the current note and the widget's "ids_3" entry in
        // widget_state.
        system(ACTION_APPWIDGET_DELETED, ReviewAppWidgetProvider::class.java, 3)
        waitUntil { current(3) == null }
        assertNull(app().getSharedPreferences("widget_state", 0).getString("ids_3", null))
    }

    @Test
    fun anEmptySmallWidgetKeepsItsEmptyStateAndHasNoAddButton() {
        // Makes the shadow inflate the views afresh on every update instead of applying new
        // RemoteViews over the old ones.
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        place(4, SmallReviewAppWidget::class.java)
        waitUntil { view(4, R.id.tvLoading).visibility == View.GONE }
        // The empty text is shown, the list is hidden, and the small widget has no add button.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), listOf(R.id.tvEmpty, R.id.listView, R.id.ivAdd).map { view(4, it).visibility })
        assertEquals(QuickInputActivity::class.java.name, tap(4, R.id.tvEmpty))
    }

    @Test
    fun anEmptyReviewWidgetDimsItsTurnButtons() {
        widgets.setAlwaysRecreateViewsDuringUpdate(true)
        place(5, ReviewAppWidgetProvider::class.java)
        waitUntil { view(5, R.id.tvLoading).visibility == View.GONE }
        // With no notes, both turn buttons have alpha 76 of 255, about 30 %.
        assertEquals(listOf(76, 76), listOf(R.id.ivPrev, R.id.ivNext).map { (view(5, it) as ImageView).imageAlpha })
    }

    @Test
    fun theUltraSmallCardTurnsEachUpdateAndByItsButtons() {
        note("Plan", "first", 1000)
        note(null, "second", 2000)
        place(5, UltraSmallReviewAppWidget::class.java)
        // The card shows the title and content joined by a colon, or the content alone when there
        // is no title.
        waitUntil { text(5, R.id.tvContent) == "Plan: first" }
        // Each update broadcast moves the card on to the next note.
        system(ACTION_APPWIDGET_UPDATE, UltraSmallReviewAppWidget::class.java, 5)
        waitUntil { text(5, R.id.tvContent) == "second" }
        tap(5, R.id.ivPrev)
        waitUntil { text(5, R.id.tvContent) == "Plan: first" }
        assertEquals(NoteDetailActivity::class.java.name, tap(5, R.id.tvContent))
    }

    @Test
    fun theWriteWidgetOpensTheAppInOneTap() {
        // The write widget is placed with an update broadcast rather than the enabled one.
        place(6, ReviewWriteWidgetProvider::class.java, ACTION_APPWIDGET_UPDATE)
        waitUntil { widgets.getViewFor(6) != null }
        assertEquals(MainActivity::class.java.name, tap(6, R.id.llContent))
    }

    @Test
    fun aSavedRuleRefreshesEveryPlacedWidget() {
        appPrefs().edit().putBoolean("keyWidgetRefresh", false).apply()
        note(null, "first", 1000)
        note(null, "second #read", 2000)
        place(3, ReviewAppWidgetProvider::class.java)
        place(5, UltraSmallReviewAppWidget::class.java)
        widgets.addBoundWidget(6, AppWidgetProviderInfo().apply { provider = ComponentName(app(), ReviewWriteWidgetProvider::class.java) })
        waitUntil { current(3) == "first" && text(5, R.id.tvContent) == "first" }
        // A rule selecting the read tag leaves only the note tagged #read for the review widgets.
        ReviewRuleHolder().save(ReviewRule().apply { mSelectTags = mutableListOf(Wrap.SelectTag("read", 1)) })
        WidgetUpdater.update(app())
        waitUntil { current(3) == "second #read" && text(5, R.id.tvContent) == "second #read" }
        // The write widget, bound but never broadcast to before, gets exactly one broadcast of its
        // own with only id 6.
        val toWrite = broadcastIntents().single { it.component?.className == ReviewWriteWidgetProvider::class.java.name }
        assertEquals(listOf(6), toWrite.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.toList())
    }

    @Test
    fun theAutoSwitchMovesTheReviewWidgetsToTheirNextCard() {
        // The task executor blocks on the latch, so WorkManager's queued work cannot run until the
        // first card has been checked.
        val gate = CountDownLatch(1)
        val pool = Executors.newSingleThreadExecutor()
        val held = Executor { work -> pool.execute { gate.await(); work.run() } }
        WorkManagerImpl.setDelegate(WorkManagerImpl(app(), Configuration.Builder().setExecutor(pool).build(), WorkManagerTaskExecutor(held)))
        note(null, "first", 1000)
        note(null, "second", 2000)
        place(3, ReviewAppWidgetProvider::class.java)
        WidgetUpdater.update(app())
        waitUntil { current(3) == "first" && view(3, R.id.listView).visibility == View.VISIBLE }
        // Releasing the latch lets the queued switch run, which moves the widget to the second
        // note.
        gate.countDown()
        waitUntil { current(3) == "second" }
        // Drops the custom WorkManager so later tests get the default one.
        WorkManagerImpl.setDelegate(null)
    }
}
