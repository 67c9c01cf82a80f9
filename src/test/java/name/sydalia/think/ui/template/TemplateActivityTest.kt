/*
 * Drives the template list and editor screens under Robolectric and checks what the list shows or
 * what TemplateRepository holds afterwards. Each test builds a fresh TemplateListActivity and
 * opens the editor from it. It then acts on views, menu items and dialogs. A fresh list starts
 * with the two built-in templates, and templates added in a test come after them. Helpers lay out
 * the list's RecyclerView by hand so its rows exist as children. They also flush the main looper
 * after dialog clicks so the click's effects land before the assertions run.
 */
package name.sydalia.think.ui.template

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import io.github.mthli.knife.KnifeText
import name.sydalia.think.ThinkApp
import name.sydalia.think.R
import name.sydalia.think.TemplateRepository
import name.sydalia.think.app
import name.sydalia.think.entity.NoteTemplate
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TemplateActivityTest {

    /**
     * Each call builds a new activity, taken through create, start and resume, so calling it again
     * after a change shows the list as reloaded from the repository.
     */
    private fun list() = Robolectric.buildActivity(TemplateListActivity::class.java).setup().get()

    /**
     * Tests pass 0 when no user template exists, and 1000 for the first template they add through
     * TemplateRepository.
     */
    private fun edit(id: Long): TemplateEditActivity {
        val list = list()
        TemplateEditActivity.start(list, id)
        return startedActivity(list)
    }

    /**
     * Measures the RecyclerView, then lays it out at 1000 by 3000 px so it binds its rows as child
     * views; names() and the delete and reorder tests read those children directly.
     */
    private fun TemplateListActivity.rows() = findViewById<RecyclerView>(R.id.rvTemplates).apply { measure(0, 0); layout(0, 0, 1000, 3000) }

    /**
     * Reads the names in child order, so only rows that fit the forced layout are seen.
     */
    private fun TemplateListActivity.names() = rows().let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() } }

    private val TemplateEditActivity.content get() = findViewById<KnifeText>(R.id.etContent)

    private fun TemplateEditActivity.fill(name: String, content: String) {
        findViewById<EditText>(R.id.etNameInput).setText(name)
        this.content.setText(content)
    }

    /**
     * Presses the positive button of the most recent dialog, then runs whatever that click posted
     * to the main looper, so its effects happen before the next assertion.
     */
    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Goes through the options menu item, as a tap on the save action would.
     */
    private fun TemplateEditActivity.save() = shadowOf(this).clickMenuItem(R.id.menu_save)

    @Test
    fun addsATemplateFromTheList() {
        val list = list()
        assertEquals(listOf("日记", "会议记录"), list.names())
        list.findViewById<View>(R.id.tvAddTemplate).performClick()
        val editor = startedActivity<TemplateEditActivity>(list)
        editor.fill("读书", "书名：")
        editor.save()
        // A valid save finishes the editor, and the list rebuilt on the next line shows the new
        // template after the two built-ins.
        assertTrue(editor.isFinishing)
        assertEquals(listOf("日记", "会议记录", "读书"), list().names())
    }

    @Test
    fun editsATemplateAndRequiresNameAndContent() {
        TemplateRepository.addTemplate(NoteTemplate(name = "周报", content = "本周"))
        // The template just added is read back under id 1000, and its content is loaded into the
        // editor.
        val editor = edit(1000)
        assertEquals("本周", editor.content.text.toString())
        editor.fill("", "本周完成")
        editor.save()
        assertEquals("请输入模板名称", ShadowToast.getTextOfLatestToast())
        // A content of a single space is refused like an empty one, so content is checked for
        // being blank, not only empty.
        editor.fill("周报", " ")
        editor.save()
        assertEquals("请输入模板内容", ShadowToast.getTextOfLatestToast())
        editor.fill("周报", "本周完成")
        editor.save()
        // Only the third save, with both fields filled, changes the stored content.
        assertEquals("本周完成", TemplateRepository.getTemplateById(1000)!!.content)
    }

    @Test
    fun deletesOnlyTheUsersTemplates() {
        TemplateRepository.addTemplate(NoteTemplate(name = "周报", content = "本周"))
        val list = list()
        // Row 0 is a built-in, so its delete control is hidden; row 2 is the 周报 template added
        // above.
        assertEquals(View.GONE, list.rows().getChildAt(0).findViewById<View>(R.id.tvDelete).visibility)
        list.rows().getChildAt(2).findViewById<View>(R.id.tvDelete).performClick()
        confirmDialog()
        assertEquals(listOf("日记", "会议记录"), list.names())
    }

    @Test
    fun reordersTheUsersTemplatesButNotTheBuiltIns() {
        TemplateRepository.addTemplate(NoteTemplate(name = "甲", content = "1"))
        TemplateRepository.addTemplate(NoteTemplate(name = "乙", content = "2"))
        val list = list()
        val rv = list.rows()
        // Reads ItemTouchHelper's private mCallback and the activity's private itemTouchHelper
        // field by reflection, so onMove and clearView can be called directly without simulating a
        // drag gesture.
        val helper = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        val callback = helper.get(list.javaClass.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(list)) as ItemTouchHelper.Callback
        val holder = { i: Int -> rv.findViewHolderForAdapterPosition(i)!! }
        // Moving the built-in at position 0 onto position 1 is refused.
        assertTrue(!callback.onMove(rv, holder(0), holder(1)))
        // Moving 乙 from position 3 onto 甲 at 2 is allowed; the repository order is checked only
        // after clearView, the call that ends a drag, and gives 乙 before 甲.
        assertTrue(callback.onMove(rv, holder(3), holder(2)))
        callback.clearView(rv, holder(2))
        assertEquals(listOf("日记", "会议记录", "乙", "甲"), TemplateRepository.getAll().map { it.name })
    }

    @Test
    fun toolbarUndoRedoAndPlaceholders() {
        val editor = edit(0)
        // Two separate setText calls give two steps, so one undo returns to 一 and one redo brings
        // back 一二.
        editor.content.setText("一")
        editor.content.setText("一二")
        // Finds a tool by its contentDescription among the children of llTools; first throws if no
        // tool has that description.
        val tool = { name: String -> editor.findViewById<android.view.ViewGroup>(R.id.llTools).let { tools -> (0 until tools.childCount).map { tools.getChildAt(it) }.first { it.contentDescription == name } } }
        tool("撤销").performClick()
        assertEquals("一", editor.content.text.toString())
        tool("重做").performClick()
        assertEquals("一二", editor.content.text.toString())
        // With the cursor at 1, between 一 and 二, the date placeholder is inserted there, giving
        // 一{{date}}二.
        editor.content.setSelection(1)
        editor.findViewById<View>(R.id.tvInsertPlaceholder).performClick()
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.tvPlaceholderDate).performClick()
        assertEquals("一{{date}}二", editor.content.text.toString())
    }

    @Test
    fun suggestsTagsWhileTyping() {
        insertRow("tag", "name" to "idea")
        val editor = edit(0)
        // Waits until ThinkApp.tags reports the inserted tag before typing.
        waitUntil { ThinkApp.tags.names() == listOf("idea") }
        // With "#id" typed and the cursor at 3, the editor offers a popup of matches; picking the
        // first replaces "#id" with "#idea " and leaves a trailing space.
        editor.content.setText("#id")
        editor.content.setSelection(3)
        val list = shadowOf(app()).latestPopupWindow.contentView as ListView
        list.performItemClick(list, 0, 0)
        assertEquals("#idea ", editor.content.text.toString())
    }

    @Test
    fun backWithChangesAsksFirst() {
        val editor = edit(0)
        // Only the name is filled; that is enough for back to ask first, so the editor stays open
        // until the dialog's positive button is pressed.
        editor.fill("草稿", "")
        editor.onBackPressed()
        assertTrue(!editor.isFinishing)
        confirmDialog()
        assertTrue(editor.isFinishing)
    }
}
