/*
 * Checks the tag manager's entry cards. Sort opens SortTagActivity listing the tags, feedback
 * starts a chooser around a send intent with a fixed subject, and the AI insight card stays hidden
 * for a user who has not signed in to pro.
 */
package name.sydalia.think.tag

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.R
import name.sydalia.think.insertRow
import name.sydalia.think.main.sort.SortTagActivity
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TagManagerActivityTest {

    @Test
    fun sortAndFeedbackOpenTheirScreensAndTheInsightIsForMembersOnly() {
        insertRow("tag", "name" to "读书")
        insertRow("tag", "name" to "旅行")
        val manager = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        // There is no signInPro call here, so the insight card is gone.
        assertEquals(View.GONE, manager.findViewById<View>(R.id.card_ai_tag_insight).visibility)

        manager.findViewById<View>(R.id.card_sort_tag).performClick()
        val sort = startedActivity<SortTagActivity>(manager)
        // The sort list loads asynchronously and must show both inserted tags.
        waitUntil { sort.findViewById<RecyclerView>(R.id.rvList).adapter?.itemCount == 2 }

        manager.findViewById<View>(R.id.card_feedback).performClick()
        // Feedback wraps its send intent in ACTION_CHOOSER, so the subject is read from the
        // wrapped intent.
        val chooser = shadowOf(manager).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("报错 / 优化反馈", send.getStringExtra(Intent.EXTRA_SUBJECT))
    }
}
