/*
 * Runs the AI tag tidy flow end to end. TagInsightActivity builds a report of similar tags, empty
 * tags and untagged notes. TagTidyPlanActivity turns that report into merge, removal and
 * suggested-tag sections, asking ChatCompletionsStub for the suggestions, and applies the chosen
 * plan in one step that a snackbar can undo. The AI config points at the stub's URL, and the stub
 * is closed after each test.
 */
package name.sydalia.think.tag.tidy

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import name.sydalia.stub.ChatCompletionsStub
import name.sydalia.think.AiManager
import name.sydalia.think.AppHolder
import name.sydalia.think.R
import name.sydalia.think.ai.SettingAIConfigActivity
import name.sydalia.think.ai.entity.XAiConfig
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.insertRow
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.tag.TagManagerActivity
import name.sydalia.think.tag.insight.TagInsightActivity
import name.sydalia.think.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class TagTidyPlanActivityTest {

    private val ai = ChatCompletionsStub()

    @After
    fun stop() = ai.close()

    private fun configure(host: String) {
        // Saves the key and host, then reloads AiManager so the next request uses them.
        AppHolder.cloudSettings().saveAiConfig(XAiConfig("sk-test", host, null))
        AiManager.getInstance().reload()
    }

    private fun tags() = runBlocking { app().tagDao().all().map { it.name } }

    private fun content(id: Long) = runBlocking { app().blockRepository().findById(id)!!.content }

    /**
     * Inserts a note published at 1000 and links it to each given tag id through tag_ref rows.
     */
    private fun note(content: String, vararg tags: Long) =
        insertRow("block", "content" to content, "published" to 1000L).also { id -> tags.forEach { insertRow("tag_ref", "tagId" to it, "blockId" to id) } }

    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Starts the plan screen straight from report JSON, without going through the insight screen.
     */
    private fun plan(report: String) = Robolectric.buildActivity(
        TagTidyPlanActivity::class.java,
        Intent(app(), TagTidyPlanActivity::class.java).putExtra(TagTidyPlanActivity.EXTRA_REPORT_JSON, report)
    ).setup().get()

    @Test
    fun theInsightsPlanIsCarriedOutAsChosenAndUndone() {
        configure(ai.url)
        val upper = insertRow("tag", "name" to "Work")
        val lower = insertRow("tag", "name" to "work")
        val meeting = note("周会 #Work", upper)
        val review = note("复盘 #Work", upper)
        val coding = note("写代码 #work", lower)
        insertRow("tag", "name" to "废弃")
        // walk has no tag, so it is the untagged note; 废弃 has no notes, so it is the empty tag.
        val walk = note("周末去湖边散步。看到很多白鹭")
        // The insight card shows only for a pro user.
        signInPro()
        val manager = Robolectric.buildActivity(TagManagerActivity::class.java).setup().get()
        manager.findViewById<View>(R.id.card_ai_tag_insight).apply { assertEquals(View.VISIBLE, visibility) }.performClick()
        val insight = startedActivity<TagInsightActivity>(manager)
        val tidy = insight.findViewById<Button>(R.id.btn_tidy)
        waitUntil { tidy.isEnabled }
        // Work and work form the one similar group.
        assertEquals("相似标签 1 组\n没有笔记的标签 1 个\n没有标签的笔记 1 篇", insight.findViewById<TextView>(R.id.tv_summary).text.toString())
        tidy.performClick()
        val screen = startedActivity<TagTidyPlanActivity>(insight)
        val taggings = screen.findViewById<LinearLayout>(R.id.taggings_container)
        waitUntil { taggings.childCount == 1 }
        val merge = screen.findViewById<LinearLayout>(R.id.merges_container).getChildAt(0)
        assertEquals("#Work", merge.findViewById<TextView>(R.id.tv_keeper).text)
        merge.findViewById<View>(R.id.btn_change_keeper).performClick()
        // Picks item 1 in the keeper chooser, which is work.
        latestDialog().listView.let { it.performItemClick(it, 1, 1) }
        assertEquals("#work", merge.findViewById<TextView>(R.id.tv_keeper).text)
        (taggings.getChildAt(0).findViewById<LinearLayout>(R.id.layout_new_tags).getChildAt(0) as CheckBox).performClick()
        screen.findViewById<Button>(R.id.btn_confirm_all).performClick()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { "name.sydalia.action.tagChanged" in broadcasts() }

        // Applying merges Work into work and rewrites its notes' text, deletes 废弃, and creates the
        // suggested tag, added to walk as a new tag line; work now links to all three notes.
        assertEquals(listOf("work", "周末去湖边散步"), tags())
        assertEquals("周会 #work", content(meeting))
        assertEquals("周末去湖边散步。看到很多白鹭\n#周末去湖边散步", content(walk))
        assertEquals(3, runBlocking { app().tagRefDao().getTagBlockRefs(lower).size })

        // The snackbar's undo restores tag names, note text and links, so Work again holds only
        // meeting and review.
        screen.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已撤销" }
        assertEquals(listOf("Work", "work", "废弃"), tags())
        assertEquals("周会 #Work", content(meeting))
        assertEquals("写代码 #work", content(coding))
        assertEquals("周末去湖边散步。看到很多白鹭", content(walk))
        assertEquals(setOf(meeting, review), runBlocking { app().tagRefDao().getTagBlockRefs(upper).map { it.blockId }.toSet() })
    }

    @Test
    fun retryAsksTheAiAgainOrOpensTheAiSettingsWhenNoneIsSet() {
        // The report lists only one untagged note id.
        val report = """{"untaggedNoteIds":[${note("读书笔记。第一章")}]}"""
        val unset = plan(report)
        val retry = unset.findViewById<Button>(R.id.btn_retry)
        // With no AI config, the retry button offers to configure and opens the AI settings
        // screen.
        assertEquals("去配置", retry.text)
        retry.performClick()
        assertEquals(SettingAIConfigActivity::class.java.name, shadowOf(unset).nextStartedActivity.component!!.className)

        // A wrong path makes the request fail, which turns the button into retry.
        configure(ai.url + "/missing")
        val screen = plan(report)
        val again = screen.findViewById<Button>(R.id.btn_retry)
        waitUntil { again.text == "重试" }
        configure(ai.url)
        again.performClick()
        val taggings = screen.findViewById<LinearLayout>(R.id.taggings_container)
        waitUntil { taggings.childCount == 1 }
        // A suggestion shows as the tag, a separator, then 0.
        assertEquals("#读书笔记  ·  0", (taggings.getChildAt(0).findViewById<LinearLayout>(R.id.layout_new_tags).getChildAt(0) as CheckBox).text)
    }
}
