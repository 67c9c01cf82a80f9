/*
 * Tests merging notes. The screen lists candidate notes as checkboxes and merges the ticked ones
 * into the oldest. Contents are joined, tags and links are moved over and resources are kept,
 * while the other ticked notes are marked removed. Ticking fewer than two notes only shows a
 * toast.
 */
package name.sydalia.think.merge

import android.content.Intent
import android.widget.CheckBox
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.column
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.tagsOf
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MergeActivityTest {

    /**
     * Four notes with rising published times, so ids[0] is the oldest. The last has a parentId,
     * and only three notes are listed.
     */
    private val ids by lazy {
        listOf(
            insertRow("block", "content" to "买菜 #家务", "published" to 1000L, "imageJson" to """[{"src":"/a.jpg","id":1}]"""),
            insertRow("block", "title" to "周末", "content" to "去公园 #book [[读书]]", "published" to 2000L, "hasTag" to true),
            insertRow("block", "title" to "读书", "content" to "读书", "published" to 3000L),
            insertRow("block", "content" to "评论", "published" to 4000L, "parentId" to 1L)
        )
    }

    private fun open(): MergeActivity {
        // Reading ids inserts the rows before the screen starts loading them.
        ids
        val home = home()
        home.startActivity(Intent(home, MergeActivity::class.java))
        return startedActivity(home)
    }

    /**
     * Lays the list out by hand at 480 × 1200, so all three rows get view holders.
     */
    private fun MergeActivity.list() = findViewById<RecyclerView>(R.id.rvNotes).apply {
        measure(0, 0)
        layout(0, 0, 480, 1200)
    }

    /**
     * Each row's item view is the CheckBox itself, so a click toggles it.
     */
    private fun MergeActivity.tick(position: Int) =
        (list().findViewHolderForAdapterPosition(position)!!.itemView as CheckBox).performClick()

    private fun note(id: Long) = runBlocking { app().blockRepository().findById(id)!! }

    @Test
    fun mergesTheTickedNotesIntoTheOldest() {
        val screen = open()
        waitUntil { screen.list().adapter?.itemCount == 3 }
        // Positions 1 and 0 are ticked in that order. The result still starts with the oldest
        // note's content.
        screen.tick(1)
        screen.tick(0)
        screen.findViewById<android.view.View>(R.id.btnMerge).performClick()
        waitUntil { screen.isFinishing }
        val merged = note(ids[0])
        // The oldest note's content comes first, then a blank line, then the other note's title
        // line and its content.
        assertEquals("买菜 #家务\n\n周末\n去公园 #book [[读书]]", merged.content)
        // The merged note holds the tags of both notes.
        assertEquals(listOf("book", "家务"), tagsOf(ids[0]))
        // The [[读书]] link now belongs to the merged note and points to the note titled 读书, ids[2].
        assertEquals(listOf("${ids[2]}"), column("SELECT blockLinkId FROM BlockLinkRef WHERE blockId = ?", ids[0]))
        // hasTag comes from the second note. The first note's single resource is kept.
        assertTrue(merged.hasTag && merged.resourceList.single().src == "/a.jpg")
        assertTrue(note(ids[1]).isRemoved)
        // The unticked note ids[2] stays as it was.
        assertFalse(note(ids[2]).isRemoved)
        assertEquals("已合并 2 条笔记", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun oneNoteIsNotMerged() {
        val screen = open()
        waitUntil { screen.list().adapter?.itemCount == 3 }
        // A single tick is below the minimum of two, so nothing is merged and the screen stays
        // open.
        screen.tick(2)
        screen.findViewById<android.view.View>(R.id.btnMerge).performClick()
        assertEquals("请至少选择两条笔记", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertEquals("读书", note(ids[2]).content)
    }
}
