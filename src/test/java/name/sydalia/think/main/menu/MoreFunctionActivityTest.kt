/*
 * Robolectric tests for the "more functions" list that the main screen opens from its menu. Each
 * test taps a row and then checks two things: which activity was started, and whether the list
 * finished. Row 0 leads to merging, which is shown as a Pro feature until a Pro sign-in. Row 1
 * opens the data summary and closes the list. Row 2 opens the operator log and leaves the list
 * open.
 */
package name.sydalia.think.main.menu

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.data.OperatorLogActivity
import name.sydalia.think.data.summary.DataSummaryActivity
import name.sydalia.think.home
import name.sydalia.think.main.MainActivity
import name.sydalia.think.merge.MergeActivity
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MoreFunctionActivityTest {

    /**
     * Lazy, so every tap in one test goes through the same MainActivity, and its started-activity
     * queue builds up across taps.
     */
    private val home: MainActivity by lazy { home() }

    /** The list as the main menu's "more functions" opens it; taps row [position]. */
    private fun tap(position: Int): MoreFunctionActivity {
        shadowOf(home).clickMenuItem(R.id.action_more)
        val more = startedActivity<MoreFunctionActivity>(home)
        val list = more.findViewById<RecyclerView>(R.id.rvList)
        // The row's view holder exists only after the list has laid out, so this polls until it
        // does.
        waitUntil { list.findViewHolderForAdapterPosition(position) != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Runs the main-thread work that the click posted, such as showing the dialog or
        // finishing, before the caller inspects the result.
        shadowOf(Looper.getMainLooper()).idle()
        return more
    }

    @Test
    fun mergingIsForProMembers() {
        // Without Pro, row 0 starts nothing: the list finishes and a dialog names the feature
        // instead.
        assertTrue(tap(0).isFinishing)
        assertEquals("合并笔记（PRO） 是 Pro 功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        signInPro()
        tap(0)
        // Once signed in, the merge screen is started from home, not from the list activity.
        assertEquals(MergeActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun statisticsCloseTheListAndTheHistoryStaysOverIt() {
        val more = tap(1)
        assertEquals(DataSummaryActivity::class.java.name, shadowOf(more).nextStartedActivity.component!!.className)
        assertTrue(more.isFinishing)
        // A second tap opens a new list from home's menu. Unlike statistics, the log screen leaves
        // that list unfinished beneath it.
        val again = tap(2)
        assertEquals(OperatorLogActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertFalse(again.isFinishing)
    }
}
