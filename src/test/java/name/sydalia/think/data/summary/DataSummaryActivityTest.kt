/*
 * Checks the data summary screen's statistics, the layout of its heatmap and month labels, and the
 * screens its rows open. Notes go straight into the database with publish times from dayMillis.
 * insertNotes builds a fixed set: two notes today, a ten-character note and a reply to it
 * yesterday, and one note five days ago. It returns the id of the long note. open starts the
 * screen from home and waits until the action bar subtitle is empty, which is the condition the
 * tests use to know loading has ended.
 */
package name.sydalia.think.data.summary

import android.os.Looper
import android.widget.GridLayout
import android.widget.TextView
import name.sydalia.think.R
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.entity.XBlock
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.medialibrary.MediaLibraryActivity
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Calendar

/** Midnight [days] days ago, plus [hour] hours. */
fun dayMillis(days: Int, hour: Int = 10): Long = Calendar.getInstance().apply {
    // Days are subtracted before the hour is set, so the result stays on local calendar days
    // across month ends. For example, dayMillis(1, 0) is midnight yesterday, and a negative days
    // value gives a future day.
    add(Calendar.DAY_OF_MONTH, -days)
    set(Calendar.HOUR_OF_DAY, hour)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}.timeInMillis

@RunWith(RobolectricTestRunner::class)
class DataSummaryActivityTest {

    private val home by lazy { home() }

    private fun open(): DataSummaryActivity {
        DataSummaryActivity.start(home)
        val activity = startedActivity<DataSummaryActivity>(home)
        waitUntil { activity.supportActionBar?.subtitle.isNullOrEmpty() }
        return activity
    }

    private fun DataSummaryActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun insertNotes(): Long {
        insertRow("block", "title" to "周报", "content" to "本周 #工作 完成 three tasks", "published" to dayMillis(0), "favorite" to true,
            "imageJson" to """[{"src":"/sdcard/a.jpg","mimeType":"image/jpeg"},{"src":"/sdcard/b.mp4","mimeType":"video/mp4"}]""")
        insertRow("block", "content" to "读书 #阅读", "published" to dayMillis(0, 12))
        val longest = insertRow("block", "content" to "一二三四五六七八九十", "published" to dayMillis(1))
        // A row with parentId set. The summary counts it as a comment and not as a note.
        insertRow("block", "content" to "评论", "published" to dayMillis(1), "parentId" to longest)
        insertRow("block", "content" to "旧的", "published" to dayMillis(5))
        return longest
    }

    @Test
    fun showsTheStatisticsOfAllNotes() {
        insertNotes()
        val activity = open()
        // Five rows minus the comment give 4 notes. Today, yesterday and five days ago are the
        // days with notes, so the day count is 3.
        assertEquals("4", activity.text(R.id.tvCountBlock))
        assertEquals("3", activity.text(R.id.tvCountDays))
        // The tags are #工作 and #阅读. Only the jpeg counts as an image, not the mp4 in the same
        // note.
        assertEquals("2", activity.text(R.id.tvCountTags))
        assertEquals("1", activity.text(R.id.tvCountImages))
        assertEquals("1", activity.text(R.id.commentCount))
        assertEquals("1", activity.text(R.id.tvFavoriteCount))
        // The streak counts back from today: today and yesterday have notes and two days ago has
        // none, giving 2 days. Within the week, all three note days count.
        assertEquals("2天", activity.text(R.id.tvContinuousDays))
        assertEquals("3天", activity.text(R.id.tvWeeklyDays))
        assertEquals("10字", activity.text(R.id.tvLongestLength))
        // Today holds two notes. Yesterday's reply is not counted, so yesterday's total stays at
        // one.
        assertEquals("2", activity.text(R.id.tvMaxDayCount))
        // one heatmap cell a day, from the first note five days ago to today
        assertEquals(6, activity.findViewById<android.widget.GridLayout>(R.id.gridHeatmap).childCount)
    }

    @Test
    fun eachMonthLabelStandsOverItsMonthsFirstDay() {
        // A note 200 days back makes the heatmap span at least six months, so several month labels
        // are drawn.
        insertRow("block", "content" to "半年前", "published" to dayMillis(200))
        val activity = open()
        // Lets the posted layout of the label row run before positions are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val heatmap = activity.findViewById<GridLayout>(R.id.gridHeatmap)
        val labels = activity.findViewById<GridLayout>(R.id.gridMonthLabels)
        assertTrue(labels.childCount >= 6)
        for (i in 0 until labels.childCount) {
            val label = labels.getChildAt(i) as TextView
            // Maps a label back to a heatmap cell. Cell i is the day 200 - i days ago, so the
            // first i whose month, written as number plus 月, matches the label is that month's
            // first shown day.
            val day = (0..200).first { "${Calendar.getInstance().apply { timeInMillis = dayMillis(200 - it) }.get(Calendar.MONTH) + 1}月" == label.text }
            val cell = heatmap.getChildAt(day)
            // A label's left edge must equal its cell's left edge minus the cell's left margin,
            // which is the start of that cell's column slot.
            assertEquals(cell.left - (cell.layoutParams as GridLayout.LayoutParams).leftMargin, label.left)
        }
    }

    @Test
    fun drillsDownToTheMediaTheNotesTheDaysAndTheHeatmap() {
        val longest = insertNotes()
        var activity = open()
        activity.findViewById<android.view.View>(R.id.llImageCount).performClick()
        // Only the component of each started intent is checked.
        assertEquals(MediaLibraryActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<android.view.View>(R.id.tvViewAllRecords).performClick()
        assertEquals(HeatmapYearActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        activity.findViewById<android.view.View>(R.id.llLongestNote).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(NoteDetailActivity::class.java.name, detail.component?.className)
        assertEquals(longest, (detail.getSerializableExtra("extra_block") as XBlock).blockId)
        // Opening the longest note finishes the summary screen, so a fresh one is opened for the
        // next step.
        assertTrue(activity.isFinishing)

        activity = open()
        activity.findViewById<android.view.View>(R.id.llMaxBlocksDayDate).performClick()
        val list = startedActivity<NoteListActivity>(activity)
        // The busiest day has two notes, and the list is titled after that statistic.
        waitUntil { list.supportActionBar?.subtitle == "共 2 条笔记" }
        assertEquals("单日最多条数", list.supportActionBar?.title)
    }
}
