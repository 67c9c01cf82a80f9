/*
 * Tests the settings screen of one box, opened from a row of the box manager. Renaming stores the
 * new name. Hiding from home clears includeInHome and sets notInHomeForTag on the box's notes,
 * which the home list then leaves out. Deleting after confirmation removes the box and its
 * references and clears those flags. The default box cannot be deleted or hidden, and an unknown
 * box id closes the screen with a toast.
 */
package name.sydalia.think.main.top

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.clickDialogButton
import name.sydalia.think.column
import name.sydalia.think.insertRow
import name.sydalia.think.main.homeWithNotes
import name.sydalia.think.main.noteRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BoxSettingActivityTest {

    /** The settings of the box in row [position] of the box manager. */
    private fun open(position: Int): BoxSettingActivity {
        val boxes = openBoxManager()
        boxes.findViewById<RecyclerView>(R.id.rvBoxes).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        val setting = startedActivity<BoxSettingActivity>(boxes)
        // The box loads asynchronously, so a non-empty name shows the screen is filled in.
        waitUntil { setting.findViewById<TextView>(R.id.tvBoxName).text.isNotEmpty() }
        return setting
    }

    @Test
    fun aBoxIsRenamedHiddenFromHomeAndDeleted() {
        // With the default box seeded first, row 1 of the manager is the 读书 box opened below.
        insertRow("tag", "name" to "默认盒子", "isBox" to true)
        val box = insertRow("tag", "name" to "读书", "isBox" to true)
        val note = insertRow("block", "content" to "书单", "noteId" to "a")
        insertRow("tag_ref", "tagId" to box, "blockId" to note)
        val setting = open(1)
        setting.findViewById<View>(R.id.rowRename).performClick()
        ShadowAlertDialog.getLatestAlertDialog().let {
            it.findViewById<EditText>(R.id.dialog_input).setText("好书")
            it.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        setting.findViewById<View>(R.id.rowHomeVisibility).performClick()
        assertEquals("盒子里的笔记不显示在首页", setting.findViewById<TextView>(R.id.tvHomeSummary).text)
        // Concatenating name and includeInHome checks the rename and the hidden flag in one query:
        // "好书0".
        waitUntil { column("SELECT name || includeInHome FROM tag WHERE tagId = ?", box) == listOf("好书0") }
        // The only note referencing the box gets the flag.
        waitUntil { column("SELECT notInHomeForTag FROM block") == listOf("1") }

        setting.findViewById<View>(R.id.tvDelete).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertTrue(setting.isFinishing)
        waitUntil { column("SELECT COUNT(*) FROM tag WHERE tagId = ?", box) == listOf("0") }
        // UNION ALL returns the tag_ref count followed by the note's flag. Both are 0 once the
        // box's references are gone and the flag is cleared.
        assertEquals(listOf("0", "0"), column("SELECT COUNT(*) FROM tag_ref UNION ALL SELECT notInHomeForTag FROM block"))
    }

    @Test
    @Config(qualifiers = "h1000dp")
    fun aBoxKeptOffHomeKeepsItsNotesOffTheHomeList() {
        insertRow("tag", "name" to "默认盒子", "isBox" to true)
        val box = insertRow("tag", "name" to "读书", "isBox" to true)
        // Two notes reference the box, and a third note (c) does not, so hiding the box flags
        // exactly 2.
        for (id in listOf("a", "b")) insertRow("tag_ref", "tagId" to box, "blockId" to insertRow("block", "content" to id, "noteId" to id))
        insertRow("block", "content" to "日记", "noteId" to "c")
        val setting = open(1)
        setting.findViewById<View>(R.id.rowHomeVisibility).performClick()
        waitUntil { column("SELECT SUM(notInHomeForTag) FROM block") == listOf("2") }
        val home = homeWithNotes(1)
        // Only the untagged note remains on home.
        assertEquals("日记", home.noteRow(0).findViewById<TextView>(R.id.tvContent).text.toString())
        // A note sent from home with #读书 joins the hidden box and is flagged immediately, bringing
        // the sum to 3.
        home.findViewById<EditText>(R.id.etInput).setText("书单 #读书")
        home.findViewById<View>(R.id.btnSend).performClick()
        waitUntil { column("SELECT SUM(notInHomeForTag) FROM block") == listOf("3") }
        homeWithNotes(1)
        // Showing the box again clears every flag, so all four notes return to home.
        setting.findViewById<View>(R.id.rowHomeVisibility).performClick()
        waitUntil { column("SELECT SUM(notInHomeForTag) FROM block") == listOf("0") }
        homeWithNotes(4)
    }

    @Test
    fun theDefaultBoxStaysAndAGoneBoxClosesTheScreen() {
        val setting = open(0)
        assertEquals(View.GONE, setting.findViewById<View>(R.id.tvDelete).visibility)
        // For the default box, the home switch is disabled and the delete button is gone.
        assertEquals(false, setting.findViewById<View>(R.id.swNotInHome).isEnabled)
        // No tag has id 999, so the screen finishes with the toast below.
        val gone = Intent(setting, BoxSettingActivity::class.java).putExtra("extra_box_id", "999")
        val closed = Robolectric.buildActivity(BoxSettingActivity::class.java, gone).setup().get()
        waitUntil { closed.isFinishing }
        assertEquals("盒子不存在", ShadowToast.getTextOfLatestToast())
    }
}
