/*
 * Tests duplicate detection opened from the labs screen. Notes whose content differs only in case,
 * repeated spaces and a trailing newline form one group, and the adapter holds a header plus one
 * row per note. Deleting one note trashes it, broadcasts the removal and leaves the group with a
 * single note, so the list empties.
 */
package name.sydalia.think.activity

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.base.entity.Wrap
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.broadcastIntents
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.column
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DuplicateNoteActivityTest {

    @Test
    fun aNoteMovedToTheTrashLeavesItsGroup() {
        // Matches n2 once case, spaces and the trailing newline are set aside; it was published
        // earlier, so it is listed first.
        val older = insertRow("block", "content" to "Hello  World", "noteId" to "n1", "published" to 1000L)
        insertRow("block", "content" to "hello world\n", "noteId" to "n2", "published" to 2000L)
        // Also reads as hello world, yet the group counts only two notes, so this note is left
        // out.
        insertRow("block", "content" to "hello world", "noteId" to "def-note-1")
        // Unrelated content, never a duplicate.
        insertRow("block", "content" to "另一条笔记的内容", "noteId" to "n3")
        val labs = openLabs()
        labs.clickRow("findDuplicateNote")
        val screen = startedActivity<DuplicateNoteActivity>(labs.requireActivity())
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The list loads off the main thread; the third holder exists once the header and both
        // rows are bound.
        waitUntil { list.findViewHolderForAdapterPosition(2) != null }
        assertEquals(3, list.adapter!!.itemCount)
        assertEquals("第 1 组 · 2 条相同内容", (list.findViewHolderForAdapterPosition(0)!!.itemView as TextView).text)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Hello  World", row.findViewById<TextView>(R.id.tvContent).text)
        row.findViewById<View>(R.id.tvDelete).performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已移入回收站" }
        // Trashing sets isRemoved, read back as 1, rather than deleting the row.
        assertEquals(listOf("1"), column("SELECT isRemoved FROM block WHERE blockId = ?", older))
        val removed = broadcastIntents().last { it.action == "name.sydalia.action.blockRemoved" }
        // The broadcast carries a Wrap.ActionRemove whose block is the one trashed.
        assertEquals(older, (removed.getSerializableExtra("data") as Wrap.ActionRemove).block.blockId)
        // A group of one is no longer a duplicate, so the empty view shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tv_empty).visibility)
    }
}
