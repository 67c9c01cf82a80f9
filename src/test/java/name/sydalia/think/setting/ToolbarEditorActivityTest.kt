/*
 * Drives the toolbar editor through Robolectric and checks four things: how tools move between the
 * active list and the library, how a drag reorders them, how confirm saves the order, and how the
 * empty and reset cases behave. Each test opens the editor from the home screen, then reads rows
 * from the two RecyclerViews after forcing a layout, because rows become children only once they
 * are laid out. The saved order is read back through AppHolder.settings().toolbarOrder(), which
 * holds tool keys rather than the labels shown on screen.
 */
package name.sydalia.think.setting

import android.view.View
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.AppHolder
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ToolbarEditorActivityTest {

    private fun open(): ToolbarEditorActivity {
        val home = home()
        ToolbarEditorActivity.start(home)
        return startedActivity(home)
    }

    /**
     * Removing the item animator makes adapter changes show at once. Measuring with unspecified
     * specs and laying out at 2000 by 2000 turns every row into a child that getChildAt can reach.
     * The layout runs again on every call, so later reads see the latest data.
     */
    private fun ToolbarEditorActivity.list(id: Int) = findViewById<RecyclerView>(id).apply { itemAnimator = null; measure(0, 0); layout(0, 0, 2000, 2000) }

    /**
     * A row's label is its own content description, or its icon's when the row has none.
     */
    private fun ToolbarEditorActivity.names(id: Int) = list(id).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it).let { row -> (row.contentDescription ?: row.findViewById<View>(R.id.ivIcon).contentDescription).toString() } } }

    private fun ToolbarEditorActivity.tap(id: Int, index: Int) = list(id).getChildAt(index).performClick()

    private fun ToolbarEditorActivity.click(id: Int) = findViewById<View>(id).performClick()

    @Test
    fun movesToolsAndSavesTheOrder() {
        val activity = open()
        assertEquals(listOf("标签", "待办", "时间", "撤销", "重做"), activity.names(R.id.rvActive))
        // Tapping the first active tool, tag, moves it to the library; tapping it there appends it
        // to the end of the active list.
        activity.tap(R.id.rvActive, 0)
        assertEquals(listOf("标签"), activity.names(R.id.rvLibrary))
        activity.tap(R.id.rvLibrary, 0)
        val rv = activity.list(R.id.rvActive)
        val helper = rv.getItemDecorationAt(0) as ItemTouchHelper
        // ItemTouchHelper keeps its callback in a private field, so reflection fetches it and
        // onMove is called directly instead of simulating a drag; the helper is expected to be the
        // list's first decoration. Worked: after the two taps the list is checkbox, time, undo,
        // redo, tag, and moving position 0 onto 1 gives the saved time, checkbox, undo, redo, tag.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        callback.onMove(rv, rv.findViewHolderForAdapterPosition(0)!!, rv.findViewHolderForAdapterPosition(1)!!)
        activity.click(R.id.tvConfirm)
        assertTrue(activity.isFinishing)
        assertEquals(listOf("time", "checkbox", "undo", "redo", "tag"), AppHolder.settings().toolbarOrder())
    }

    @Test
    fun aToolTappedTwiceWhileLeavingMovesOnce() {
        val activity = open()
        // The same row view is clicked twice before the list lays out again, and the library must
        // still hold tag only once.
        val tag = activity.list(R.id.rvActive).getChildAt(0)
        tag.performClick()
        tag.performClick()
        assertEquals(listOf("标签"), activity.names(R.id.rvLibrary))
    }

    @Test
    fun toolsHiddenBySettingsStayInTheSavedOrder() {
        // quick is in the saved order but is not shown in the active list; after undo is removed,
        // the saved order still keeps quick, now after tag.
        AppHolder.settings().setToolbarOrder(listOf("quick", "tag", "undo"))
        val activity = open()
        assertEquals(listOf("标签", "撤销"), activity.names(R.id.rvActive))
        activity.tap(R.id.rvActive, 1)
        activity.click(R.id.tvConfirm)
        assertEquals(listOf("tag", "quick"), AppHolder.settings().toolbarOrder())
    }

    @Test
    fun refusesAnEmptyToolbarAndResetsToTheDefaults() {
        val activity = open()
        // Five taps at index 0 empty the five-tool active list, so confirm shows the keep-one
        // toast and the screen stays open.
        repeat(5) { activity.tap(R.id.rvActive, 0) }
        activity.click(R.id.tvConfirm)
        assertEquals(app().getString(R.string.toolbar_editor_keep_one), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        activity.click(R.id.tvReset)
        assertEquals(listOf("标签", "待办", "时间", "撤销", "重做"), activity.names(R.id.rvActive))
        assertEquals(emptyList<String>(), activity.names(R.id.rvLibrary))
    }
}
