/*
 * Drives the main screen under Robolectric at a 1000dp screen height. The tests cover sending from
 * the editor, drafts, tagging from the menu and from a multi-selection, moving notes into boxes,
 * retrying a failed voice polish, the style picker, tag links, syncing to a local WebDAV server,
 * the sync mode switch and the companion intents. Notes and tags are inserted straight into the
 * database and read back with SQL through column. Helpers idle the main looper after each click or
 * menu item so that posted work runs before the next check. homeWithNotes and noteRow wait until
 * rows are both bound and laid out.
 */
package name.sydalia.think.main

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.account.pay.PayActivity
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.HighlighterColor
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.TagSpan
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.WebDavServer
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.activity.StylePickerActivity
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import name.sydalia.think.column
import name.sydalia.think.data.summary.NoteListActivity
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.main.input.QuickInputActivity
import name.sydalia.think.main.input.tag.TagSelectActivity
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen with its notes listed. */
internal fun homeWithNotes(count: Int): MainActivity = home().also { home ->
    waitUntil { home.findViewById<RecyclerView>(R.id.rvHistory).let { it.adapter!!.itemCount == count && it.childCount == count } }
}

/** Row [position] of the main screen's note list. */
internal fun MainActivity.noteRow(position: Int): View {
    val list = findViewById<RecyclerView>(R.id.rvHistory)
    // Waits both for the holder and for no pending layout, so the row returned comes from a
    // completed layout pass.
    waitUntil { list.findViewHolderForAdapterPosition(position) != null && !list.isLayoutRequested }
    return list.findViewHolderForAdapterPosition(position)!!.itemView
}

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class MainActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Clicks and then idles the main looper, so dialogs, toasts and started intents exist by the
     * time the test checks them.
     */
    private fun MainActivity.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    /**
     * Fires the options item through the activity's shadow, then idles the main looper.
     */
    private fun MainActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id).also { idle() }

    /** Picks the tag rows [rows] in the tag picker the screen opened and confirms. */
    private fun MainActivity.pickTags(vararg rows: Int) {
        // The picker is the activity this screen started. Its rows are clicked by child position,
        // so the wait needs more children than the highest row asked for.
        val picker = startedActivity<TagSelectActivity>(this)
        val list = picker.findViewById<RecyclerView>(R.id.rvList)
        waitUntil { list.childCount > rows.max() }
        rows.forEach { list.getChildAt(it).performClick() }
        shadowOf(picker).clickMenuItem(R.id.action_confirm)
    }

    @Test
    fun theEditorSavesANoteWithItsTagsAndAnEmptyOneIsRefused() {
        val home = home()
        // With an empty field, Send only toasts. The table check below later finds exactly one
        // stored row.
        home.click(R.id.btnSend)
        assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast())
        home.findViewById<EditText>(R.id.etInput).setText("周会纪要 #work/meeting")
        home.click(R.id.btnSend)
        // The stored content gains a trailing space after the tag. The nested tag is stored whole
        // as one tag name, linked through a tag_ref row.
        waitUntil { column("SELECT content FROM block") == listOf("周会纪要 #work/meeting ") }
        waitUntil { column("SELECT name FROM tag_ref JOIN tag USING (tagId)") == listOf("work/meeting") }
        // A successful send clears the input.
        assertEquals("", home.findViewById<EditText>(R.id.etInput).text.toString())
        waitUntil { home.findViewById<RecyclerView>(R.id.rvHistory).adapter!!.itemCount == 1 }
    }

    @Test
    fun unsentTextComesBackAsADraftAndASavedNoteLeavesNone() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        first.get().findViewById<EditText>(R.id.etInput).setText("没写完的想法")
        // Leaving the screen keeps the unsent text as a draft, and a new instance puts it back.
        first.pause().stop().destroy()
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        val input = again.get().findViewById<EditText>(R.id.etInput)
        waitUntil { input.text.toString() == "没写完的想法" }
        again.get().click(R.id.btnSend)
        waitUntil { column("SELECT content FROM block") == listOf("没写完的想法") }
        // After the draft is sent, pausing must leave the history table, which holds drafts here,
        // empty.
        again.pause()
        assertEquals(emptyList<String>(), column("SELECT content FROM history"))
    }

    @Test
    fun aNoteOfTheListOpensAndTakesTheTagsPickedFromTheMenu() {
        val note = insertRow("block", "content" to "读书笔记", "noteId" to "a")
        val tag = insertRow("tag", "name" to "book")
        val home = homeWithNotes(1)
        home.menu(R.id.action_tag)
        // The tag action needs an open note. Without one, it only toasts.
        assertEquals("请先打开一篇笔记", ShadowToast.getTextOfLatestToast())
        home.noteRow(0).performClick()
        idle()
        // Opening a row starts the detail screen with the note's id.
        assertEquals(note, shadowOf(home).nextStartedActivity.getLongExtra("extra_block_id", 0))
        home.menu(R.id.action_tag)
        home.pickTags(0)
        // Picking tag row 0 appends the tag text to the opened note and links it in tag_ref.
        waitUntil { column("SELECT content FROM block") == listOf("读书笔记 #book ") }
        waitUntil { column("SELECT tagId FROM tag_ref WHERE blockId = ?", note) == listOf("$tag") }
    }

    @Test
    fun selectedNotesTakePickedTagsAndMoveIntoABox() {
        insertRow("block", "content" to "一", "noteId" to "a")
        insertRow("block", "content" to "二 #idea", "noteId" to "b")
        insertRow("tag", "name" to "idea")
        val home = homeWithNotes(2)
        (0..1).forEach { home.noteRow(it).performLongClick() }
        // After both rows are long-pressed, idling lets the selection bar appear.
        idle()
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.llSelection).visibility)
        home.click(R.id.btnSelectBox)
        // With no box tag yet, moving to a box only toasts.
        waitUntil { ShadowToast.getTextOfLatestToast() == "还没有盒子" }

        home.click(R.id.btnSelectTag)
        home.pickTags(0)
        // The tag is appended only where it is missing. Note b already holds #idea and stays as it
        // is, while note a gains it with a trailing space. The selection bar then hides.
        waitUntil { column("SELECT content FROM block ORDER BY noteId") == listOf("一 #idea ", "二 #idea") }
        assertEquals(View.GONE, home.findViewById<View>(R.id.llSelection).visibility)

        // A box tag kept out of home, inserted after the screen opened, so the box list must read
        // it fresh to show one entry.
        val box = insertRow("tag", "name" to "收藏", "isBox" to true, "includeInHome" to false)
        home.noteRow(1).performLongClick()
        home.click(R.id.btnSelectBox)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count == 1 }
        // Picking the box links the note and sets notInHomeForTag. The ordered result shows note a
        // marked, so list row 1 is note a.
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, 0, 0) }
        waitUntil { column("SELECT blockId FROM tag_ref WHERE tagId = ?", box).size == 1 }
        waitUntil { column("SELECT notInHomeForTag FROM block ORDER BY noteId") == listOf("1", "0") }
    }

    @Test
    fun aFailedVoiceNoteIsRetriedWithItsPolishOnly() {
        // A note with empty content whose voice task failed at the polish step and which still
        // holds a raw transcript.
        insertRow("block", "content" to "", "noteId" to "v", "extra" to """{"voiceTask":{"state":"failed_polish","transcript":"  明天  开会 \n\n 带电脑 "}}""")
        val home = homeWithNotes(1)
        home.noteRow(0).findViewById<View>(R.id.tvRetry).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertEquals("重试润色", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        // Retrying the polish tidies the transcript: runs of spaces collapse, lines are trimmed
        // and blank lines dropped, giving two lines. The voiceTask entry is removed from extra.
        waitUntil { column("SELECT content FROM block") == listOf("明天 开会\n带电脑") }
        assertFalse(column("SELECT extra FROM block").single()!!.contains("voiceTask"))
        waitUntil { home.noteRow(0).findViewById<TextView>(R.id.tvContent).text.toString() == "明天 开会\n带电脑" }
        // Once the task is gone, the retry control hides.
        assertEquals(View.GONE, home.noteRow(0).findViewById<View>(R.id.tvRetry).visibility)
    }

    @Test
    fun notesAreDrawnInThePickedStyleOnceRefreshHomeComes() {
        insertRow("block", "content" to "今天 ==重点== #work", "noteId" to "a")
        val home = homeWithNotes(1)
        StylePickerActivity.launch(home)
        val picker = startedActivity<StylePickerActivity>(home)
        val slider = picker.findViewById<SeekBar>(R.id.sliderFont)
        // Moves the font slider to position 0 as if the user did it. The expected size below is
        // 14sp.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 0, true)
        // Going by the assertions below, dot 3 selects the pink highlighter and chip 2 the card
        // mode that gives a 1dp elevation.
        picker.findViewById<LinearLayout>(R.id.layoutHighDots).getChildAt(3).performClick()
        picker.findViewById<LinearLayout>(R.id.layoutCardModeChips).getChildAt(2).performClick()
        shadowOf(picker).clickMenuItem(R.id.action_confirm)
        // Rows take the new style only after home is refreshed on confirm. The wait compares the
        // text size with 14sp converted to pixels.
        waitUntil { home.noteRow(0).findViewById<TextView>(R.id.tvContent).textSize == 14f * home.resources.displayMetrics.scaledDensity }
        val text = home.noteRow(0).findViewById<TextView>(R.id.tvContent).text as Spanned
        // The ==…== marks become a single background span in the chosen colour, and the tag gets
        // one TagSpan over its own text.
        assertEquals(HighlighterColor.pink.color, text.getSpans(0, text.length, BackgroundColorSpan::class.java).single().backgroundColor)
        assertEquals("#work", text.getSpans(0, text.length, TagSpan::class.java).single().let { text.substring(text.getSpanStart(it), text.getSpanEnd(it)) })
        assertEquals(1f * home.resources.displayMetrics.density, home.noteRow(0).elevation)
    }

    @Test
    fun aTagInANoteListsItsNotes() {
        insertRow("block", "content" to "周会 #work", "noteId" to "a")
        val home = homeWithNotes(1)
        (home.noteRow(0).findViewById<LinearLayout>(R.id.llTags)).getChildAt(0).performClick()
        idle()
        // Clicking the row's first tag chip starts the note list titled with that tag.
        val list = shadowOf(home).nextStartedActivity
        assertEquals(NoteListActivity::class.java.name, list.component!!.className)
        assertEquals("#work", list.getStringExtra("extra_title"))
    }

    @Test
    fun syncNowUploadsTheNotesOnceACloudIsSetAndTheTipCanBeHidden() {
        insertRow("block", "content" to "同步我", "noteId" to "n1")
        val home = home()
        // With no cloud set, sync shows a dialog fragment tagged tip. Ticking its checkbox and
        // confirming stores keyCloudTipHidden.
        home.menu(R.id.action_sync)
        val tip = home.supportFragmentManager.findFragmentByTag("tip")!!
        val dialog = (tip as androidx.fragment.app.DialogFragment).dialog as AlertDialog
        // findCheckBox walks the dialog's view tree for the first CheckBox.
        findCheckBox(dialog.window!!.decorView).isChecked = true
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(appPrefs().getBoolean("keyCloudTipHidden", false))
        // Once WebDAV is chosen and configured, sync asks for confirmation and then uploads each
        // note as a Markdown file named by its noteId under the notes folder.
        WebDavServer().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address + "inBox/", "u", "p"))
            home.menu(R.id.action_sync)
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            waitUntil { ShadowToast.getTextOfLatestToast() == "同步完成，共 1 篇笔记" }
            assertEquals("同步我", File(server.dir, "inBox/notes/n1.md").readText().trim())
        }
    }

    @Test
    fun aNoteChangedSinceItsUploadGoesUpAgainAndAnUnchangedOneDoesNot() {
        insertRow("block", "content" to "读书笔记", "noteId" to "a", "published" to 1000L)
        insertRow("block", "content" to "不变", "noteId" to "b", "published" to 2000L)
        insertRow("tag", "name" to "book")
        fun MainActivity.syncNow(count: Int) {
            menu(R.id.action_sync)
            clickDialogButton(DialogInterface.BUTTON_POSITIVE)
            waitUntil { ShadowToast.getTextOfLatestToast() == "同步完成，共 $count 篇笔记" }
        }
        WebDavServer().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address + "inBox/", "u", "p"))
            // The first sync uploads both notes, and home is opened fresh afterwards to list them.
            home().syncNow(2)
            val home = homeWithNotes(2)
            // The list shows the later-published note first, so row 1 is note a. Its detail intent
            // is consumed so that later intent checks start clean.
            home.noteRow(1).performClick()
            idle()
            shadowOf(home).nextStartedActivity
            home.menu(R.id.action_tag)
            home.pickTags(0)
            waitUntil { column("SELECT content FROM block WHERE noteId = 'a'") == listOf("读书笔记 #book ") }
            // Only the changed note goes up on the second sync, so the toast counts 1 and a.md
            // holds the new text.
            home.syncNow(1)
            assertEquals("读书笔记 #book", File(server.dir, "inBox/notes/a.md").readText().trim())
        }
    }

    /**
     * Searches depth-first. A leaf that is neither a CheckBox nor a ViewGroup throws on the cast,
     * and runCatching turns that into null so the search moves on. firstNotNullOf throws if no
     * CheckBox is found anywhere.
     */
    private fun findCheckBox(view: View): CheckBox =
        view as? CheckBox ?: (0 until (view as android.view.ViewGroup).childCount).firstNotNullOf {
            runCatching { findCheckBox(view.getChildAt(it)) }.getOrNull()
        }

    @Test
    fun theSyncModeTipAndTheCloudFirstSyncStoreTheirMode() {
        val home = home()
        // Cloud-first is chosen through a confirm dialog and stored as keySyncMode.
        home.menu(R.id.action_cloud_first)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("cloudFirst", appPrefs().getString("keySyncMode", null))
        home.menu(R.id.action_sync_mode)
        val tip = home.supportFragmentManager.findFragmentByTag("tip") as androidx.fragment.app.DialogFragment
        // Switching back to local-first warns that the app will reopen. Confirming stores the mode
        // and starts MainActivity again.
        assertEquals("改为本地优先？应用会重新打开。", shadowOf(tip.dialog as AlertDialog).message)
        (tip.dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals("localFirst", appPrefs().getString("keySyncMode", null))
        assertEquals(MainActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePayEntryAndTheCompanionIntentsOpenWhatTheyName() {
        val home = home()
        home.click(R.id.tvPro)
        assertEquals(PayActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        // A string extra on createIntent is put into the editor.
        val written = Robolectric.buildActivity(MainActivity::class.java, MainActivity.createIntent(home).putExtra("string", "带过来的字")).setup().get()
        assertEquals("带过来的字", written.findViewById<EditText>(R.id.etInput).text.toString())
        assertEquals(MainActivity::class.java.name, MainActivity.openHome(home).component!!.className)
        assertEquals(QuickInputActivity::class.java.name, MainActivity.openQuickWidgetInput(home).component!!.className)
        val note = name.sydalia.think.entity.XBlock().apply { blockId = 7 }
        // openRandomBrowse targets the detail screen and passes the note id as extra_block_id.
        MainActivity.openRandomBrowse(home, note).let {
            assertEquals(NoteDetailActivity::class.java.name, it.component!!.className)
            assertEquals(7L, it.getLongExtra("extra_block_id", 0))
        }
        // Clicking the Pro entry and building these intents leaves home running.
        assertFalse(home.isFinishing)
    }
}
