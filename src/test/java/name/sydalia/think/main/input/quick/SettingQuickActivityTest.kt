/*
 * Covers the quick-phrase settings screen: the enable switch and help link, the limit of one
 * phrase without Pro, and adding, editing, removing and reordering phrases with Pro. Each action
 * goes through a menu item, a dialog or a row view. Results are read back from quickDao as
 * title:content strings in stored order, waiting wherever the write is asynchronous.
 */
package name.sydalia.think.main.input.quick

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import name.sydalia.base.widget.switchbutton.SwitchButton
import name.sydalia.think.AppSettings
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingQuickActivityTest {

    private fun open(): SettingQuickActivity {
        val home = home()
        SettingQuickActivity.launch(home)
        return startedActivity(home)
    }

    /**
     * Formats each stored phrase as title:content, in the order quickDao().all() returns them.
     */
    private fun stored() = runBlocking { app().database().quickDao().all() }.map { "${it.title}:${it.content}" }

    private fun SettingQuickActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    /**
     * Lays the list out at 1000 by 2000 before returning child i, since an unmeasured RecyclerView
     * has no children. The result is null when fewer rows exist.
     */
    private fun SettingQuickActivity.row(i: Int) = findViewById<RecyclerView>(R.id.rvList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }.getChildAt(i)

    /** Fills the phrase dialog's title and content and saves. */
    private fun SettingQuickActivity.fillDialog(title: String, content: String) {
        shadowOf(Looper.getMainLooper()).idle()
        // The dialog is found by its fragment tag. Its edit fields are collected depth-first from
        // the window's view tree, so the first field is the title and the second the content.
        val dialog = (supportFragmentManager.findFragmentByTag("inputQuickAdd") as DialogFragment).dialog as AlertDialog
        fun edits(v: View): List<EditText> = if (v is EditText) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { edits(g.getChildAt(it)) } }.orEmpty()
        edits(dialog.window!!.decorView).let { it[0].setText(title); it[1].setText(content) }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling after the positive click lets the save run before the caller checks storage.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun switchesQuickInputAndOpensTheHelp() {
        val activity = open()
        activity.findViewById<SwitchButton>(R.id.switchWidget).performClick()
        // The switch stores the enabled flag and sends the settings-changed broadcast.
        assertTrue(AppSettings.cloudSettings.isQuickEnabled())
        assertTrue("name.sydalia.action.settingsChanged" in broadcasts())
        activity.menu(R.id.action_info)
        // The info menu item opens the help with an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun withoutProOnePhraseIsTheLimit() {
        val activity = open()
        activity.menu(R.id.quick_date)
        // The date item stores a phrase whose content is the {{date}} placeholder.
        waitUntil { stored() == listOf("日期:{{date}}") }
        activity.menu(R.id.quick_link_img)
        // Without Pro, a second phrase brings up the Pro dialog instead of saving, so storage
        // keeps one row.
        assertEquals(app().getString(R.string.pro_title_quick), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals(listOf("日期:{{date}}"), stored())
    }

    @Test
    fun addsEditsAndRemovesPhrasesWithPro() {
        signInPro()
        val activity = open()
        activity.menu(R.id.shortcut_content)
        activity.fillDialog("签名", "此致")
        activity.menu(R.id.quick_date)
        // Adding the date phrase twice stores it once and shows the already-exists toast.
        activity.menu(R.id.quick_date)
        assertEquals("日期 已存在", ShadowToast.getTextOfLatestToast())
        waitUntil { stored() == listOf("签名:此致", "日期:{{date}}") }
        activity.row(0).findViewById<View>(R.id.ivEdit).performClick()
        // Editing row 0 through the same dialog replaces its content in place and keeps the order.
        activity.fillDialog("签名", "此致 敬礼")
        waitUntil { stored() == listOf("签名:此致 敬礼", "日期:{{date}}") }
        activity.row(1).findViewById<View>(R.id.ivEdit).performClick()
        waitUntil { stored() == listOf("签名:此致 敬礼") }
    }

    @Test
    fun dragReordersThePhrases() {
        // The sort column gives the starting order: 甲 first, then 乙.
        insertRow("quick", "title" to "甲", "content" to "1", "type" to 0, "sort" to 0)
        insertRow("quick", "title" to "乙", "content" to "2", "type" to 0, "sort" to 1)
        val activity = open()
        waitUntil { activity.row(1) != null }
        val rv = activity.findViewById<RecyclerView>(R.id.rvList)
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // ItemTouchHelper keeps its callback in the private mCallback field, which is read through
        // reflection so the drag can be driven directly.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(1)!!)
        // The drop is signalled by a change to the idle state, after which storage holds the two
        // rows swapped.
        callback.onSelectedChanged(null, ItemTouchHelper.ACTION_STATE_IDLE)
        waitUntil { stored() == listOf("乙:2", "甲:1") }
    }
}
