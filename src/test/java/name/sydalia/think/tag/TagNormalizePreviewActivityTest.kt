/*
 * Checks the move-tags-to-top action. The preview lists only notes whose tag lines are not already
 * at the top. Applying rewrites those notes but skips any note edited after the preview was built.
 */
package name.sydalia.think.tag

import android.app.AlertDialog
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import name.sydalia.think.R
import name.sydalia.think.app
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
class TagNormalizePreviewActivityTest {

    private fun content(id: Long) = runBlocking { app().blockRepository().findById(id)!!.content }

    @Test
    fun movesTheTagLinesToTheTopAndSkipsANoteChangedSinceThePreview() {
        val moved = insertRow("block", "content" to "#读书\n今天读完了 #小说 一本\n\n#周末", "published" to 1000L)
        val edited = insertRow("block", "content" to "散步\n#运动", "published" to 2000L)
        // tidy already starts with its tag line, so the preview leaves it out and shows two notes.
        val tidy = insertRow("block", "content" to "#日记\n已经在顶部", "published" to 3000L)
        val manager = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        manager.findViewById<View>(R.id.btn_position_top).performClick()
        val screen = startedActivity<TagNormalizePreviewActivity>(manager)
        val apply = screen.findViewById<Button>(R.id.btn_apply)
        waitUntil { apply.text == "确认应用(2 篇)" }
        assertEquals(2, screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        // Edits a note after the preview but before apply; apply detects the change and skips that
        // note.
        runBlocking { app().blockRepository().run { updateBlock(findById(edited)!!.apply { content = "散步一小时\n#运动" }) } }
        apply.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { screen.isFinishing }
        assertEquals("已规整 1 篇,1 篇因预览后被修改而跳过", ShadowToast.getTextOfLatestToast())
        // Standalone tag lines are gathered into one top line in their original order, the inline
        // #小说 stays inside its sentence, and the blank line is dropped.
        assertEquals("#读书 #周末\n今天读完了 #小说 一本", content(moved))
        assertEquals("散步一小时\n#运动", content(edited))
        assertEquals("#日记\n已经在顶部", content(tidy))
    }
}
