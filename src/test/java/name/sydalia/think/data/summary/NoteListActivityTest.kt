/*
 * Tests the note list screen opened three ways: by a date range, by a heatmap day, and by the tags
 * and note links inside a card. card measures and lays out the RecyclerView at a fixed 1080 by
 * 1920 size, so view holders exist before findViewHolderForAdapterPosition is called. tap finds
 * the clickable span that covers the first character of a given substring in a card's content and
 * fires its onClick directly.
 */
package name.sydalia.think.data.summary

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.app
import name.sydalia.think.entity.XBlock
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class NoteListActivityTest {

    private val home by lazy { home() }

    private fun NoteListActivity.list() = findViewById<RecyclerView>(R.id.rvList)

    private fun NoteListActivity.card(position: Int): View {
        list().measure(0, 0)
        list().layout(0, 0, 1080, 1920)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun View.tap(text: String) {
        val content = findViewById<TextView>(R.id.tvContent)
        val spanned = content.text as Spanned
        val start = spanned.indexOf(text)
        // single fails unless exactly one clickable span covers that character.
        spanned.getSpans(start, start + 1, ClickableSpan::class.java).single().onClick(content)
    }

    @Test
    fun listsTheNotesOfARangeAndOpensOne() {
        val inRange = insertRow("block", "title" to "昨天", "content" to "一", "published" to dayMillis(1))
        insertRow("block", "content" to "太早", "published" to dayMillis(3))
        // The range runs from 10:00 two days ago to 10:00 today, so yesterday's note is inside it
        // and the note three days back is not.
        NoteListActivity.startWithRange(home, "范围", dayMillis(2), dayMillis(0))
        val activity = startedActivity<NoteListActivity>(home)
        waitUntil { activity.supportActionBar?.subtitle == "共 1 条笔记" }

        activity.card(0).performClick()
        val detail = shadowOf(activity).nextStartedActivity
        assertEquals(NoteDetailActivity::class.java.name, detail.component?.className)
        assertEquals(inRange, (detail.getSerializableExtra("extra_block") as XBlock).blockId)

        // A range from nine to eight days back holds nothing, so the subtitle switches to its
        // empty text and the empty view shows.
        NoteListActivity.startWithRange(home, "空", dayMillis(9), dayMillis(8))
        val empty = startedActivity<NoteListActivity>(home)
        waitUntil { empty.supportActionBar?.subtitle == "暂无笔记" }
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty).visibility)
    }

    @Test
    fun aHeatmapDayOpensTheNotesOfThatDay() {
        insertRow("block", "content" to "今天", "published" to dayMillis(0))
        insertRow("block", "content" to "前天", "published" to dayMillis(2))
        DataSummaryActivity.start(home)
        val summary = startedActivity<DataSummaryActivity>(home)
        val grid = summary.findViewById<GridLayout>(R.id.gridHeatmap)
        // Notes today and two days ago give three heatmap cells, one per day, and the cell at
        // index 2 is today.
        waitUntil { grid.childCount == 3 }
        grid.getChildAt(2).performClick()

        val activity = startedActivity<NoteListActivity>(summary)
        waitUntil { activity.supportActionBar?.subtitle == "共 1 条笔记" }
        // The title is today's date in the month-day pattern with the Chinese locale.
        assertEquals(SimpleDateFormat("M月d日", Locale.CHINESE).format(Date()), activity.supportActionBar?.title)
    }

    @Test
    fun tagsAndLinksInANoteGoToTheirHandlers() {
        val target = insertRow("block", "title" to "周报", "content" to "本周", "published" to dayMillis(2))
        insertRow("block", "content" to "见 [[周报]] #工作 ", "published" to dayMillis(1))
        insertRow("block", "content" to "另一条 #工作", "published" to dayMillis(0))
        insertRow("block", "content" to "无标签", "published" to dayMillis(0))
        // The range runs from midnight yesterday to 10:00 tomorrow. It takes the three notes of
        // yesterday and today and leaves out the linked target from two days back.
        NoteListActivity.startWithRange(home, "范围", dayMillis(1, 0), dayMillis(-1))
        val activity = startedActivity<NoteListActivity>(home)
        waitUntil { activity.supportActionBar?.subtitle == "共 3 条笔记" }
        // Both taps below look in card 0, so that card must be the note holding both the link and
        // the tag.
        val card = activity.card(0)

        card.tap("[[周报]]")
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        // The link span opens the note whose title matches and passes its id as extra_block_id.
        // The lookup completes asynchronously, hence the wait.
        assertEquals(target, shadowOf(activity).nextStartedActivity.getLongExtra("extra_block_id", 0))

        card.tap("#工作")
        // The tag intent is taken from the application's shadow, not the activity's, and is built
        // into a new list screen.
        val tagged = Robolectric.buildActivity(NoteListActivity::class.java, shadowOf(app()).nextStartedActivity).setup().get()
        // Two notes carry #工作. The note without tags and the target are not listed.
        waitUntil { tagged.supportActionBar?.subtitle == "共 2 条笔记" }
        assertEquals("#工作", tagged.supportActionBar?.title)
    }
}
