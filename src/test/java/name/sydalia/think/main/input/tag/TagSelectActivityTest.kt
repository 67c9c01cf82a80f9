/*
 * Tests TagSelectActivity, which lists tags, shows preselected ones as chips, and on confirm hands
 * the chosen tags to ActionHub.reviewViewModel through its selectTagChannel. A SelectTagReceiver
 * is installed there for each test, and the screen is started from the home activity with a picked
 * list and an origin. Rows are read after the RecyclerView is laid out by hand. The tests cover
 * picking, opening sub-tags, filtering by typed text, creating a root tag, and refusing names in
 * use, names in the trash and an empty pick.
 */
package name.sydalia.think.main.input.tag

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import kotlinx.coroutines.runBlocking
import name.sydalia.think.ActionHub
import name.sydalia.think.R
import name.sydalia.think.SelectTagReceiver
import name.sydalia.think.app
import name.sydalia.think.entity.XTag
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TagSelectActivityTest {

    /**
     * Installed as ActionHub.reviewViewModel when the test instance is built, so the activity's
     * result lands in this receiver.
     */
    private val receiver = SelectTagReceiver().also { ActionHub.reviewViewModel = it }

    /**
     * By default nothing is picked and the origin is the daily-review tag scope.
     */
    private fun open(picked: List<XTag> = emptyList(), from: String = TagSelectActivity.fromDailyReviewTagScope): TagSelectActivity {
        val home = home()
        TagSelectActivity.start(home, picked, from)
        return startedActivity(home)
    }

    private fun TagSelectActivity.rows() = findViewById<RecyclerView>(R.id.rvList)

    private fun TagSelectActivity.rowTexts(): List<String> {
        // Measure and layout are forced so the RecyclerView creates its row views before their
        // names are read.
        rows().measure(0, 0)
        rows().layout(0, 0, 1000, 2000)
        return (0 until rows().childCount).map { rows().getChildAt(it).findViewById<TextView>(R.id.tvName).text.toString() }
    }

    private fun TagSelectActivity.chips() = findViewById<FlexboxLayout>(R.id.flexboxLayout)
        .let { box -> (0 until box.childCount).map { box.getChildAt(it).findViewById<TextView>(R.id.tvTagName).text.toString() } }

    private fun TagSelectActivity.confirm() = shadowOf(this).clickMenuItem(R.id.action_confirm)

    @Test
    fun picksTagsAndHandsThemToTheCaller() {
        val work = insertRow("tag", "name" to "work")
        val life = insertRow("tag", "name" to "life")
        val activity = open(listOf(XTag(tagId = life)))
        // Rows are ordered by name and shown with a leading hash, while the preselected chip shows
        // the bare name.
        waitUntil { activity.rowTexts() == listOf("#life", "#work") }
        assertEquals(listOf("life"), activity.chips())
        // Row 1 is work. Clicking it adds work after the preselected life, and the result keeps
        // pick order: life, then work.
        activity.rows().getChildAt(1).performClick()
        activity.confirm()
        assertTrue(activity.isFinishing)
        waitUntil { receiver.selectTagChannel.value != null }
        assertEquals(listOf(life, work), receiver.selectTagChannel.value!!.list.map { it.tagId })
    }

    @Test
    fun opensTheSubTagsOfATag() {
        val work = insertRow("tag", "name" to "work")
        insertRow("tag", "name" to "work/meeting", "parentId" to work)
        val activity = open()
        waitUntil { activity.rowTexts() == listOf("#work") }
        // The sub button on a row replaces the list with that tag's children, whose names include
        // the parent path.
        activity.rows().getChildAt(0).findViewById<View>(R.id.tvSub).performClick()
        waitUntil { activity.rowTexts() == listOf("#work/meeting") }
    }

    @Test
    fun searchesAndCreatesARootTag() {
        insertRow("tag", "name" to "reading")
        insertRow("tag", "name" to "life")
        val activity = open()
        waitUntil { activity.rowTexts().size == 2 }
        // A typed leading hash is ignored when filtering, so #read matches reading.
        activity.findViewById<EditText>(R.id.etTagInput).setText("#read")
        waitUntil { activity.rowTexts() == listOf("#reading") }
        activity.findViewById<EditText>(R.id.etTagInput).setText("旅行")
        // A name with no match shows the new-tag row. Clicking it creates the tag in the database
        // and returns it as the only pick.
        waitUntil { activity.findViewById<View>(R.id.llNewTag).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.llNewTag).performClick()
        waitUntil { activity.isFinishing }
        assertEquals("旅行", receiver.selectTagChannel.value!!.list.single().name)
        assertEquals("旅行", runBlocking { app().database().tagDao().findByName("旅行") }!!.name)
    }

    @Test
    fun refusesNamesInUseOrInTheTrashAndAnEmptyPick() {
        insertRow("tag", "name" to "旧", "isRemoved" to true)
        insertRow("tag", "name" to "在用")
        val activity = open(from = TagSelectActivity.fromMenuSelectTag)
        waitUntil { activity.rowTexts().isNotEmpty() }
        // Confirming with nothing picked only shows a toast.
        activity.confirm()
        assertEquals(app().getString(R.string.toast_no_tag_selected), ShadowToast.getTextOfLatestToast())
        // The new-tag row's text is set directly. A name in use shows one toast and keeps the
        // screen open, while the name of a removed tag shows another toast and the screen
        // finishes.
        activity.findViewById<TextView>(R.id.tvNewTag).text = "#在用"
        activity.findViewById<View>(R.id.llNewTag).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == app().getString(R.string.toast_tag_exist) }
        activity.findViewById<TextView>(R.id.tvNewTag).text = "#旧"
        activity.findViewById<View>(R.id.llNewTag).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(app().getString(R.string.toast_tag_exist_in_trash), ShadowToast.getTextOfLatestToast())
    }
}
