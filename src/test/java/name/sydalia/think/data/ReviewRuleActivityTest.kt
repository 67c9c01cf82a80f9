/*
 * Exercises the review rule screen. The helpers open it from home and wait for its preference list
 * to get an adapter, pick list entries or dates by key, and press the finish menu item. After
 * finishing, ReviewRuleHolder reads back the saved rule. The tests cover the Pro gate on changes,
 * skipping comments, the bounds on a custom date range, and tags chosen in TagSelectActivity
 * coming back to the rule. They also cover the screen acting as a widget's configuration, where
 * back asks to save and returns the widget id.
 */
package name.sydalia.think.data

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import name.sydalia.think.R
import name.sydalia.think.ReviewRuleHolder
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.entity.review.ReviewDuration
import name.sydalia.think.entity.review.ReviewSort
import name.sydalia.think.entity.review.ReviewTagScope
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.main.input.tag.TagSelectActivity
import name.sydalia.think.pick
import name.sydalia.think.review.WidgetDataProvider
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReviewRuleActivityTest {

    private fun open(): ReviewRuleActivity {
        val home = home()
        ReviewRuleActivity.start(home)
        // The fragment builds its list asynchronously; clicking rows any earlier would find no
        // adapter.
        return startedActivity<ReviewRuleActivity>(home).also { waitUntil { it.getFragment()?.listView?.adapter != null } }
    }

    private fun ReviewRuleActivity.finishMenu() = shadowOf(this).clickMenuItem(R.id.action_finish)

    /**
     * Opens the date row, sets a date offset from today by daysFromToday and confirms it; for
     * example, -10 picks ten days ago. It then idles so the screen's check and toast run before
     * the caller asserts.
     */
    private fun pickDate(row: String, screen: ReviewRuleActivity, daysFromToday: Int) {
        screen.getFragment()!!.clickRow(row)
        // Calendar.add rolls months and years as needed, so offsets across a month boundary still
        // land on the right day.
        val day = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, daysFromToday) }
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DAY_OF_MONTH])
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun withoutProChangesAreRefusedAndWithProTheRuleIsSaved() {
        val screen = open()
        // Index 1 of the duration list is a Pro choice. Without Pro a dialog refuses it, and the
        // stored preference keeps its default.
        screen.getFragment()!!.pick("keyReviewDuration", 1)
        assertEquals("自定义回顾 是 Pro 功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        assertEquals("all", appPrefs().getString("keyReviewDuration", null))
        signInPro()
        screen.getFragment()!!.pick("keyReviewSort", 1)
        screen.getFragment()!!.clickRow("keyReviewIgnoreComment")
        screen.finishMenu()
        val rule = ReviewRuleHolder().reviewRule()
        // The duration was refused before sign-in, so it stays at the default. The sort picked
        // after sign-in holds, and the tag scope was never touched.
        assertEquals(listOf(ReviewDuration.all, ReviewSort.order, ReviewTagScope.All), listOf(rule.mDuration, rule.mSort, rule.mTagScope))
        // Finishing saves the rule and closes the screen.
        assertTrue(rule.mIsIgnoreComment && screen.isFinishing)
        assertEquals("已生效", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun commentsAreReviewedUnlessTheRuleIgnoresThem() {
        signInPro()
        // insertRow returns the new row's id, which becomes the comment's parentId and makes the
        // second block a comment on the first.
        val note = insertRow("block", "content" to "笔记", "published" to 1000L)
        insertRow("block", "content" to "评论", "published" to 2000L, "parentId" to note)
        // Reads what the review widget would show, sorted so the loading order doesn't matter.
        fun reviewed() = runBlocking { WidgetDataProvider().loadBlocks()!!.map { it.content }.sortedBy { it } }
        open().finishMenu()
        assertEquals(listOf("笔记", "评论"), reviewed())
        // A fresh screen starts from the saved rule, so one click turns ignoring comments on.
        open().apply { getFragment()!!.clickRow("keyReviewIgnoreComment") }.finishMenu()
        assertEquals(listOf("笔记"), reviewed())
    }

    @Test
    fun aCustomRangeRefusesAFutureStartAndAnEndBeforeTheStart() {
        signInPro()
        val screen = open()
        screen.getFragment()!!.pick("keyReviewDuration", 1)
        // A start one day ahead is refused with a toast.
        pickDate("keyReviewTimeRangeStart", screen, 1)
        assertEquals("不能选择今天之后的时间", ShadowToast.getTextOfLatestToast())
        pickDate("keyReviewTimeRangeStart", screen, -10)
        // An end eleven days back lies before the start chosen ten days back, so it is refused.
        pickDate("keyReviewTimeRangeEnd", screen, -11)
        assertEquals("结束时间不能早于开始时间", ShadowToast.getTextOfLatestToast())
        pickDate("keyReviewTimeRangeEnd", screen, -2)
        screen.finishMenu()
        val rule = ReviewRuleHolder().reviewRule()
        // Counts whole days between now and each stored bound, floored by integer division. The
        // start ten days back gives 10. The end picked two days back gives 1, so the stored end
        // lies less than two full days before now.
        val days = listOf(rule.startDateTime, rule.endDateTime).map { ((System.currentTimeMillis() - it) / 86_400_000L).toInt() }
        assertEquals(ReviewDuration.custom, rule.mDuration)
        assertEquals(listOf(10, 1), days)
    }

    @Test
    fun theTagsPickedForTheRuleComeBackToIt() {
        signInPro()
        val tag = insertRow("tag", "name" to "reading")
        val screen = open()
        // Index 1 of the tag scope list selects specific tags, which the tag picker row below
        // needs.
        screen.getFragment()!!.pick("keyReviewTagScope", 1)
        screen.getFragment()!!.clickRow("keyTagSelectWidget")
        val picker = startedActivity<TagSelectActivity>(screen)
        // Measures and lays out the list until it holds exactly one child, the only tag inserted;
        // a RecyclerView that hasn't been laid out has no children to click.
        waitUntil { picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvList).apply { measure(0, 0); layout(0, 0, 1000, 2000) }.childCount == 1 }
        picker.findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.rvList).getChildAt(0).performClick()
        shadowOf(picker).clickMenuItem(R.id.action_confirm)
        // The picked tag comes back to the row as its summary, with a # prefix. Waiting for it
        // ensures the result reached the screen before finishing.
        waitUntil { screen.getFragment()!!.findPreference<androidx.preference.Preference>("keyTagSelectWidget")!!.summary == "#reading" }
        screen.finishMenu()
        val rule = ReviewRuleHolder().reviewRule()
        assertEquals(ReviewTagScope.Selected, rule.mTagScope)
        assertEquals(listOf(tag), rule.mSelectTags.map { it.tagId })
    }

    @Test
    fun asAWidgetsConfigurationBackAsksToSaveAndReturnsTheWidget() {
        // Built like a launcher's configure intent, carrying widget id 9.
        val configure = Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(home(), ReviewRuleActivity::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)
        val screen = Robolectric.buildActivity(ReviewRuleActivity::class.java, configure).setup().get()
        // In widget mode, back doesn't finish; it asks whether to save.
        screen.onBackPressed()
        assertTrue(!screen.isFinishing)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The positive answer returns RESULT_OK and the same widget id, which is how the
        // configuring side gets the widget back.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(9, shadowOf(screen).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals("Widget 已配置", ShadowToast.getTextOfLatestToast())
    }
}
