/*
 * Robolectric tests of the note import form, which turns pasted, clipboard or file text into notes
 * for one import type. open starts the form for an ImportType, and click taps a view and drains
 * the main looper. importConfirmed presses start, checks the count in the confirmation, confirms
 * and waits for the form to finish; notes then reads what reached the database. The tests cover
 * timestamped text, reading notes from the clipboard tagged with their book, a file with no notes,
 * a file deleted before it is read, and the reading-note parser called directly. Other screens'
 * tests reuse openedForm.
 */
package name.sydalia.think.data.import_

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import name.sydalia.think.App
import name.sydalia.think.NoteTextParser
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.clickDialogButton
import name.sydalia.think.data.PickedFiles
import name.sydalia.think.data.PickedFiles.Companion.pick
import name.sydalia.think.data.cloud.sdf
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The import form the screen opened (pickers it opened are passed over): its way and its text. */
fun Activity.openedForm(): Pair<String?, String?> {
    var intent: Intent? = null
    // Intents are taken off the queue one by one, and one without a component, such as a picker
    // opened along the way, does not end the wait. When the queue is empty, the last intent read
    // is kept.
    waitUntil {
        intent = shadowOf(this).nextStartedActivity ?: intent
        intent?.component != null
    }
    val form = intent!!
    assertEquals(ImportNoteFormActivity::class.java.name, form.component!!.className)
    // Returns the form's string2 and text extras as a pair.
    return form.getStringExtra("string2") to form.getStringExtra("text")
}

@RunWith(RobolectricTestRunner::class)
class ImportNoteFormActivityTest {

    private fun open(type: ImportType): ImportNoteFormActivity {
        val home = home()
        ImportNoteFormActivity.start(home, type)
        return startedActivity<ImportNoteFormActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun ImportNoteFormActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun notes() = runBlocking { App.database.blockDao().getAllBlocks() }

    private fun ImportNoteFormActivity.importConfirmed(count: Int) {
        click(R.id.mod1_btn_start)
        assertEquals("解析到 $count 条笔记,是否导入？", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The form closes itself once the import is done, so waiting for isFinishing puts the
        // database reads after the write.
        waitUntil { isFinishing }
    }

    @Test
    fun typedTimestampNotesAreImportedAfterAConfirm() {
        val screen = open(ImportType.TimeNote)
        assertEquals("时间戳笔记导入", screen.supportActionBar!!.title)
        screen.click(R.id.btManualPaste)
        // Right after manual paste is chosen the input is empty, and the start button stays
        // disabled.
        assertEquals(false, screen.findViewById<View>(R.id.mod1_btn_start).isEnabled)
        // This text holds two notes. The first has its timestamp on its own line with the text
        // below it. The second has its text after the timestamp on the same line. A blank line
        // separates them.
        screen.findViewById<EditText>(R.id.etInput).setText("2024-01-01 08:30:00\n早安 #晨\n\n2024-01-02 21:00:00 晚安")
        screen.importConfirmed(2)
        assertEquals(listOf("早安 #晨", "晚安"), notes().map { it.content })
        assertEquals(sdf.parse("2024-01-01 08:30:00"), notes()[0].published)
        // The published time comes from the note's timestamp, and the hash tag in its text sets
        // hasTag.
        assertEquals(true, notes()[0].hasTag)
    }

    @Test
    fun clipboardReadingNotesAreTaggedWithTheirBook() {
        val clipboard = app().getSystemService(ClipboardManager::class.java)
        // The clipboard holds a title line, an author, a count, a chapter line and two excerpts,
        // the first followed by a thought line. The chapter line is dropped, and each note ends
        // with the title as a tag.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "《三体》\n刘慈欣\n2个笔记\n◆ 第一章\n>> 给岁月以文明\n想法：好句\n>> 弱小和无知"))
        val screen = open(ImportType.WeBook)
        screen.click(R.id.btAutoPaste)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.preview).visibility)
        screen.importConfirmed(2)
        assertEquals(listOf("给岁月以文明\n想法：好句\n#三体", "弱小和无知\n#三体"), notes().map { it.content })
    }

    @Test
    fun aLoadedFileIsPreviewedAndTextWithoutNotesOnlyShowsAToast() {
        val screen = open(ImportType.TimeNote)
        shadowOf(screen).clickMenuItem(R.id.menu_file)
        // pick answers the file picker that the menu opened with a file holding text but no
        // timestamp; the preview shows that text unchanged.
        screen.pick(PickedFiles.file("notes.txt", "没有时间戳的文字"))
        waitUntil { screen.findViewById<TextView>(R.id.preview).text.isNotEmpty() }
        assertEquals("没有时间戳的文字", screen.findViewById<TextView>(R.id.preview).text.toString())
        // With no notes parsed, start only shows a toast and writes nothing.
        screen.click(R.id.mod1_btn_start)
        assertEquals("没有解析到任何笔记，请检查笔记格式。", ShadowToast.getTextOfLatestToast())
        assertEquals(0, notes().size)
    }

    @Test
    fun aFileGoneBeforeItIsReadEndsTheLoading() {
        val screen = open(ImportType.TimeNote)
        shadowOf(screen).clickMenuItem(R.id.menu_file)
        // The file is deleted before the picker answers; the loading dialog must still close, and
        // the preview stays visible.
        screen.pick(PickedFiles.file("gone.txt", "2024-01-01 08:30:00 早安").apply { delete() })
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == false }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.preview).visibility)
    }

    @Test
    fun readingNotesTakeTheirDateLinesAndSkipChapters() {
        val text = "《围城》 钱钟书\n■ 第一章\n2020-05-06 07:08:09\n原文：城里的人想出去\n想法：妙\n■ 第二章\n原文：第二段"
        // The parser runs here without the screen. The DuoKan marker's chapter lines are skipped,
        // and the book title from the first line becomes a tag. The one date line sets the
        // published time of the note below it and also of the later note, which has no date line
        // of its own.
        val notes = NoteTextParser.readingNotes(text, ImportType.DuoKan.marker).map { it.build() }
        assertEquals(listOf("城里的人想出去\n想法：妙\n#围城", "第二段\n#围城"), notes.map { it.content })
        val date = sdf.parse("2020-05-06 07:08:09")
        assertEquals(listOf(date, date), notes.map { it.published })
    }
}
