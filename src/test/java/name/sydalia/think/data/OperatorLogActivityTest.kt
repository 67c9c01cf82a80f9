/*
 * Checks the operation log screen opened from the data center. Two log rows are inserted straight
 * through the DAO and must show up in its list, and tapping a row copies its target text. The
 * finish action refuses without a cloud drive, and the clear action empties both the list and the
 * table. The list loads asynchronously, so each state change is awaited with waitUntil before
 * asserting.
 */
package name.sydalia.think.data

import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.clipboardText
import name.sydalia.think.data.export.openFromDataCenter
import name.sydalia.think.entity.InboxOperator
import name.sydalia.think.entity.OperatorType
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class OperatorLogActivityTest {

    @Test
    fun theLogListsTheChangesCopiesOneClearsAllAndAsksForACloudBeforeAPush() {
        val dao = app().actionDao()
        runBlocking {
            dao.insert(InboxOperator(type = OperatorType.deleteTag, targetContent = "7", time = 1_000L))
            // This entry has the later time and is consumed. It must sit at position 0 if the list
            // is newest first, which the clipboard check below relies on.
            dao.insert(InboxOperator(type = OperatorType.insertBlock, targetContent = "新笔记", time = 2_000L, isConsume = true))
        }
        val screen = openFromDataCenter<OperatorLogActivity>("key_operator_log")
        val list = screen.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("2条变更", screen.supportActionBar!!.subtitle)
        // Gives the RecyclerView a size so it binds rows; without this,
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, 1000, 2000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        assertEquals("新笔记", clipboardText())

        // With no cloud drive configured, the finish item returns false and only shows the toast.
        assertTrue(!screen.onOptionsItemSelected(RoboMenuItem(R.id.action_finish)))
        assertEquals("请先配置个人云盘", ShadowToast.getTextOfLatestToast())

        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_clear))
        waitUntil { list.adapter!!.itemCount == 0 }
        assertEquals(0, runBlocking { dao.all() }.size)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.tvTip).visibility)
        // Drains main-thread work still queued by the clear.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
