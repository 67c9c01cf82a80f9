/*
 * Checks empty-tag cleanup, opened from the tag manager. The screen lists every tag that has no
 * note and ticks them all, and deletes only the ticked ones after the confirm dialog. It then
 * finishes with a toast and a tag-changed broadcast.
 */
package name.sydalia.think.tag

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class EmptyTagCleanupActivityTest {

    @Test
    fun deletesTheTickedEmptyTagsAfterTheConfirm() {
        val note = insertRow("block", "content" to "#读书", "published" to 1000L)
        // 读书 is linked to a note, so only 旧标签 and 留着 count as empty.
        insertRow("tag_ref", "tagId" to insertRow("tag", "name" to "读书"), "blockId" to note)
        insertRow("tag", "name" to "旧标签")
        insertRow("tag", "name" to "留着")
        val manager = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        manager.findViewById<View>(R.id.card_empty_tag_cleanup).performClick()
        val screen = startedActivity<EmptyTagCleanupActivity>(manager)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        // The list fills asynchronously, so the test waits until the second row exists.
        waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        val delete = screen.findViewById<Button>(R.id.btn_delete)
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("删除所选 (2)", delete.text)
        // Tapping the second row unticks 留着, as the final tag list shows, and the count drops to
        // one.
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("删除所选 (1)", delete.text)
        delete.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { screen.isFinishing }
        assertEquals(listOf("留着", "读书"), runBlocking { app().tagDao().all().map { it.name } })
        assertEquals("已删除 1 个空标签", ShadowToast.getTextOfLatestToast())
        // The tag-changed broadcast is the last one sent.
        assertEquals("name.sydalia.action.tagChanged", broadcasts().last())
    }
}
