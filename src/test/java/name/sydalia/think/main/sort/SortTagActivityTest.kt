/*
 * Tests the tag sorting screen reached from the tag manager. It seeds tags with a child tag and
 * notes referencing one tag, then checks the top level's titles and note counts. Next it drags a
 * row, saves with the finish action, and reads the stored sort order back. Finally it opens a
 * sub-level from a row's sub-list button. The drag and texts helpers are shared with the box
 * manager tests.
 */
package name.sydalia.think.main.sort

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.column
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.tag.TagManagerActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drags row [from] by its [handle] down onto the place of row [to], one row at a time, as a finger does. */
internal fun RecyclerView.drag(from: Int, to: Int, handle: Int) {
    // Pending layout would move the rows, so the coordinates below are read only once layout has
    // settled.
    waitUntil { !isLayoutRequested }
    val row = findViewHolderForAdapterPosition(from)!!.itemView
    // Each move goes a little more than one row, so each step passes the next row. For example, a
    // 100 px row gives 120 px steps.
    val step = row.height * 1.2f
    // The touch stays at the horizontal centre of the handle view, so the drag starts on the
    // handle rather than elsewhere in the row.
    val x = row.findViewById<View>(handle).let { it.left + it.width / 2f }
    var y = row.top + row.height / 2f
    fun send(action: Int) {
        val now = SystemClock.uptimeMillis()
        // Down time and event time are the same moment, and the meta state is 0. Each event is
        // followed by a wait so the list can relayout before the next one.
        dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        waitUntil { !isLayoutRequested }
    }
    send(MotionEvent.ACTION_DOWN)
    // The list takes the touch over on this first move, which the drag itself never sees.
    send(MotionEvent.ACTION_MOVE)
    // Moves one step per row between from and to. When to is not greater than from, no moves are
    // sent, so only downward drags are possible.
    repeat(to - from) { y += step; send(MotionEvent.ACTION_MOVE) }
    send(MotionEvent.ACTION_UP)
}

/** The texts of [id] in the rows of the list. */
internal fun RecyclerView.texts(id: Int): List<String> =
    List(adapter!!.itemCount) { (findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(id)).text.toString() }

@RunWith(RobolectricTestRunner::class)
class SortTagActivityTest {

    @Test
    fun draggingATagAndFinishingSavesTheLevelsOrder() {
        val work = insertRow("tag", "name" to "work")
        insertRow("tag", "name" to "idea")
        insertRow("tag", "name" to "read")
        // This child of work has a non-zero parentId, so it stays out of the three top-level rows.
        insertRow("tag", "name" to "work/meeting", "parentId" to work)
        insertRow("tag_ref", "tagId" to work, "blockId" to insertRow("block", "content" to "周报 #work", "noteId" to "a"))
        // This second reference points at a removed note, so work's count below is 1 rather than
        // 2.
        insertRow("tag_ref", "tagId" to work, "blockId" to insertRow("block", "content" to "旧周报 #work", "noteId" to "b", "isRemoved" to true))
        val manager = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        manager.findViewById<View>(R.id.card_sort_tag).performClick()
        val sort = startedActivity<SortTagActivity>(manager)
        val list = sort.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { list.adapter!!.itemCount == 3 }
        // The titles come out alphabetically, not in insertion order, since work was inserted
        // first.
        assertEquals(listOf("idea", "read", "work"), list.texts(R.id.tvTitle))
        assertEquals(listOf("0", "0", "1"), list.texts(R.id.tvCount))

        // Moving idea from row 0 to row 2 gives read, work, idea, which is the order saved below.
        list.drag(0, 2, R.id.ivMenu)
        shadowOf(sort).clickMenuItem(R.id.action_finish)
        waitUntil { sort.isFinishing }
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        // Top-level tags have parentId 0. Their sort column now follows the dragged order.
        assertEquals(listOf("read", "work", "idea"), column("SELECT name FROM tag WHERE parentId = 0 ORDER BY sort"))

        // After the drag, row 1 is work, the only tag with a child, so its sub-list button opens
        // the next level.
        list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.ivSubList).performClick()
        val level = startedActivity<SortTagActivity>(sort).findViewById<RecyclerView>(R.id.rvList)
        waitUntil { level.adapter!!.itemCount > 0 }
        assertEquals(listOf("work/meeting"), level.texts(R.id.tvTitle))
        // Row 0 is now read, which has no child, so it shows no sub-list button.
        assertTrue(list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.ivSubList).visibility != View.VISIBLE)
    }
}
