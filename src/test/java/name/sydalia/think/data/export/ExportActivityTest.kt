/*
 * Robolectric tests of the export screen, reached through the data center's export row. note
 * inserts a block, optionally with attachment files recorded in its imageJson. open waits until
 * the start button shows a note count, which means the count query has finished. export presses
 * that button and returns the result dialog's message; for file exports it ends with the path,
 * which tests then open as a zip or PDF. The tests cover Markdown to a file or to the clipboard,
 * narrowing the scope by tag, and Pro-only formats and attachments for users with and without Pro.
 */
package name.sydalia.think.data.export

import android.app.AlertDialog
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.chip.Chip
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import kotlinx.coroutines.runBlocking
import name.sydalia.think.AppFiles
import name.sydalia.think.ExportPreferences
import name.sydalia.think.NoteRepository
import name.sydalia.think.R
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.app
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clipboardText
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.insertRow
import name.sydalia.think.signInPro
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File
import java.util.Date
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {

    /**
     * runBlocking makes the insert finish before the screen opens, so its count query sees the
     * note.
     */
    private fun note(text: String, vararg files: File) = runBlocking {
        val block = NoteRepository.createBlock(text, Date(), Date())
        block.imageJson = ResourceJsonConverter.toJson(files.map { XResourceInfo(it.path) })
        app().database().blockDao().insert(block)
    }

    private fun open(): ExportActivity = openFromDataCenter<ExportActivity>("key_export_note").also {
        // The button gets its count text only after the notes are counted, so waiting on it keeps
        // later clicks from racing the load.
        waitUntil { it.findViewById<TextView>(R.id.btStartExport).text.contains("条") }
    }

    /** Starts the export and gives the file its result dialog names. */
    private fun export(screen: ExportActivity): String {
        // Clearing the dialog record first means the wait below sees only this export's dialog,
        // not one left from an earlier step.
        ShadowAlertDialog.reset()
        screen.findViewById<TextView>(R.id.btStartExport).performClick()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    }

    @Test
    fun theNotesGoToAMarkdownFileOrTheClipboard() {
        note("第一条")
        note("第二条")
        val screen = open()
        assertEquals("开始导出 (2 条)", screen.findViewById<TextView>(R.id.btStartExport).text)
        assertTrue(export(screen).startsWith("已导出 2 条笔记"))
        // The negative button puts the exported file's path on the clipboard; that path is read
        // back as a file to check that both notes are in it.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        val text = File(clipboardText()).readText()
        assertTrue(text, text.contains("第一条") && text.contains("第二条"))

        // After the clipboard chip is picked, the same button copies the note text itself, and the
        // dialog only reports the count.
        screen.findViewById<Chip>(R.id.chipDestClipboard).performClick()
        assertEquals("已复制 2 条笔记到剪贴板", export(screen))
        assertTrue(clipboardText().contains("第二条"))

        // The overflow menu item opens a dialog for sending the export to other apps.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.action_more_export))
        assertEquals(" 导出到其他应用", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theScopeCardNamesTheTagsPickedInTheRuleDialog() {
        note("#work 周报")
        note("买菜")
        // A tag row named work lets the rule dialog list it first; picking item 0 and confirming
        // narrows the export to the one tagged note, so the count drops from 2 to 1.
        insertRow("tag", "name" to "work")
        val screen = open()
        screen.findViewById<android.view.View>(R.id.cardExportScope).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.listView.performItemClick(dialog.listView, 0, 0)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { screen.findViewById<TextView>(R.id.btStartExport).text == "开始导出 (1 条)" }
        assertTrue(screen.findViewById<TextView>(R.id.tvExportScopeSummary).text.contains("标签：指定标签"))
    }

    @Test
    fun proFormatsAndAttachmentsStayForProMembersAlsoWhenRestored() {
        val picture = File(app().filesDir, "pic.png").apply { writeText("png") }
        note("pic 有图", picture)
        val prefs = ExportPreferences()
        // JSON and included attachments are saved as choices before the screen opens; without Pro
        // the screen shows Markdown and the switch off instead.
        prefs.putString(ExportPreferences.keyFormat(), "JSON")
        prefs.putBoolean(ExportPreferences.keyIncludeAttachments(), true)
        var screen = open()
        assertTrue(screen.findViewById<Chip>(R.id.chipFormatMarkdown).isChecked)
        assertFalse(screen.findViewById<SwitchCompat>(R.id.swIncludeAttachments).isChecked)
        // Tapping the Pro-only PDF chip opens a Pro dialog and leaves Markdown checked.
        screen.findViewById<Chip>(R.id.chipFormatPdf).performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.contains("Pro"))
        assertTrue(screen.findViewById<Chip>(R.id.chipFormatMarkdown).isChecked)
        assertFalse(screen.findViewById<Chip>(R.id.chipFormatPdf).isChecked)

        signInPro()
        // After sign-in, a newly opened screen restores the saved JSON choice and the attachment
        // switch, so the zip holds the picture under attachments/ and at least one JSON entry.
        screen = open()
        assertTrue(screen.findViewById<Chip>(R.id.chipFormatJson).isChecked)
        // The path is the part of the dialog message after the file-path label.
        val zip = ZipFile(export(screen).substringAfter("文件路径: "))
        assertEquals("png", zip.getInputStream(zip.getEntry("attachments/pic.png")).reader().readText())
        assertTrue(zip.entries().toList().any { it.name.endsWith(".json") })

        screen.findViewById<Chip>(R.id.chipFormatPdf).performClick()
        // PDF with the single-file option writes one file directly into the Export folder under
        // the app's root dir.
        screen.findViewById<android.view.View>(R.id.rbSingleFile).performClick()
        val pdf = File(export(screen).substringAfter("文件路径: "))
        assertEquals(File(AppFiles.instance().rootDir(), "Export"), pdf.parentFile)
        PDFBoxResourceLoader.init(app())
        val pdfText = PDDocument.load(pdf).use { PDFTextStripper().getText(it) }
        // The assertion expects the Latin prefix followed by two question marks in the text that
        // PDFBox extracts.
        assertTrue(pdfText, pdfText.contains("pic ??"))
        // Idling runs any main-thread work still queued after the export before the test ends.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
