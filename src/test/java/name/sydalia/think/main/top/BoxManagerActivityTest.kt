/*
 * Tests the box manager opened from the main menu. Boxes are added through its input dialog, where
 * names with # and an overlong name are refused. A dragged order is saved to the sort column, a
 * tapped row opens the box settings, and the box limit shows a dialog instead of the input.
 * openBoxManager is shared with the box settings tests.
 */
package name.sydalia.think.main.top

import android.content.DialogInterface
import android.os.Looper
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.column
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.main.sort.drag
import name.sydalia.think.main.sort.texts
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The box manager as the main menu opens it, once its boxes are listed. */
internal fun openBoxManager(): BoxManagerActivity {
    val home = home()
    shadowOf(home).clickMenuItem(R.id.action_box_manager)
    val boxes = startedActivity<BoxManagerActivity>(home)
    val list = boxes.findViewById<RecyclerView>(R.id.rvBoxes)
    // Waits until the last row is bound, so texts() and clicks can reach any row's view holder.
    waitUntil { list.adapter!!.itemCount > 0 && list.findViewHolderForAdapterPosition(list.adapter!!.itemCount - 1) != null }
    return boxes
}

@RunWith(RobolectricTestRunner::class)
class BoxManagerActivityTest {

    /**
     * Opens the add dialog from the menu, enters the name and confirms. The idle lets the dialog's
     * posted results run, such as the toast.
     */
    private fun BoxManagerActivity.add(name: String) {
        shadowOf(this).clickMenuItem(R.id.action_add)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.findViewById<EditText>(R.id.dialog_input).setText(name)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun addsBoxesByTheRulesAndKeepsTheDraggedOrder() {
        val boxes = openBoxManager()
        val list = boxes.findViewById<RecyclerView>(R.id.rvBoxes)
        // On a database with no seeded boxes, the list holds only this default box.
        assertEquals(listOf("默认盒子"), list.texts(R.id.tvTitle))
        boxes.add("#读书")
        // The refused name leaves the dialog's field showing an error.
        assertEquals("盒子名称不能包含 #", ShadowAlertDialog.getLatestAlertDialog().findViewById<EditText>(R.id.dialog_input).error)
        // This eleven-character name is also refused. The tagId check below lists no row for it.
        boxes.add("一二三四五六七八九十一")
        boxes.add("读书")
        assertEquals("已添加盒子：读书", ShadowToast.getTextOfLatestToast())
        waitUntil { list.adapter!!.itemCount == 2 && list.findViewHolderForAdapterPosition(1) != null }
        // Ordering by tagId gives creation order, independent of the sort column the drag
        // rewrites.
        assertEquals(listOf("默认盒子", "读书"), column("SELECT name FROM tag WHERE isBox = 1 ORDER BY tagId"))

        list.drag(0, 1, R.id.ivDrag)
        // The new order is stored asynchronously, so this polls the sort column rather than
        // asserting at once.
        waitUntil { column("SELECT name FROM tag WHERE isBox = 1 ORDER BY sort") == listOf("读书", "默认盒子") }
        // After the drag, row 0 is 读书, and tapping it opens its settings.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals(BoxSettingActivity::class.java.name, shadowOf(boxes).nextStartedActivity.component!!.className)
    }

    @Test
    fun theBoxLimitShowsItsDialog() {
        // The default box plus seven more makes 8 boxes, enough for the add action to show the
        // limit dialog.
        insertRow("tag", "name" to "默认盒子", "isBox" to true)
        (1..7).forEach { insertRow("tag", "name" to "盒子$it", "isBox" to true) }
        val boxes = openBoxManager()
        shadowOf(boxes).clickMenuItem(R.id.action_add)
        assertEquals("最多可以添加 7 个盒子，升级 PRO 可添加更多", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        // The limit dialog stops the add, so the count stays at the 8 seeded boxes.
        assertEquals(listOf("8"), column("SELECT COUNT(*) FROM tag WHERE isBox = 1"))
    }
}
