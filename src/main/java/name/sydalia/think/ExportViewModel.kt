/*
 * Exports the notes selected by a ReviewRule. updateRule and export both load the rule's notes
 * through NoteRepository. Export then either copies them as Markdown to the clipboard, or writes
 * one file or a zip into the data folder's Export folder on the IO dispatcher. Either way it posts
 * an ExportResult, which holds the file when one was written. ExportPreferences keeps the screen's
 * choices, and the rule as JSON, in the app preferences.
 */
package name.sydalia.think

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.tom_roush.fontbox.ttf.TrueTypeCollection
import com.tom_roush.fontbox.ttf.TrueTypeFont
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewRule
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

enum class ExportDestination { FILE, CLIPBOARD }

/** The file formats of the export; the Pro ones are for PRO members. */
enum class ExportFormat(val extension: String, val isPro: Boolean) {
    /**
     * The extension names the written file and each zip entry.
     */
    MARKDOWN("md", false), TEXT("txt", false), CSV("csv", false), JSON("json", true), PDF("pdf", true)
}

/** The export screen's last choices and its rule, in the app's preferences. */
class ExportPreferences {
    fun getBoolean(key: String, def: Boolean) = appPrefs().getBoolean(key, def)
    fun getString(key: String, def: String): String = appPrefs().getString(key, def) ?: def
    fun putBoolean(key: String, value: Boolean) = appPrefs().edit().putBoolean(key, value).apply()
    fun putString(key: String, value: String) = appPrefs().edit().putString(key, value).apply()

    /**
     * Returns a fresh ReviewRule when none has been saved yet.
     */
    fun loadReviewRule(): ReviewRule =
        appPrefs().getString(KEY_RULE, null)?.let { JsonHelper().fromJson<ReviewRule>(it, ReviewRule::class.java) } ?: ReviewRule()

    fun saveReviewRule(rule: ReviewRule) = putString(KEY_RULE, JsonHelper().toJson(rule))

    companion object {
        private const val KEY_RULE = "keyExportRule"
        fun keySingleFile() = "keyExportSingleFile"
        fun keyIncludeAttachments() = "keyExportAttachments"
        fun keyDestination() = "keyExportDestination"
        fun keyFormat() = "keyExportFormat"
    }
}

/**
 * Exports the notes a review rule selects: to the clipboard as text, or into the data folder's Export folder as
 * one file, or as a zip of one file per note (and, with attachments, the notes' files under "attachments/").
 */
class ExportViewModel : ViewModel() {

    class ExportResult(val message: String, val file: File?)

    private val count = MutableLiveData<Int>()
    private val result = MutableLiveData<ExportResult>()

    fun noteCount(): LiveData<Int> = count

    fun exportResult(): LiveData<ExportResult> = result

    /** The rule's notes; with its "with attachments" flag, only the notes that have files. */
    private suspend fun notes(rule: ReviewRule) = NoteRepository.loadReviewBlocks(rule, AppSettings.instance().datastudioEnable())
        .filter { !rule.isContainsAttach || it.resourceList.isNotEmpty() }

    /**
     * Counts with the same filter that export uses, so the number shown matches what gets
     * exported; viewModelScope runs on the main thread, so value is set directly.
     */
    fun updateRule(rule: ReviewRule) {
        viewModelScope.launch { count.value = notes(rule).size }
    }

    fun export(activity: Activity, rule: ReviewRule, destination: ExportDestination, format: ExportFormat, singleFile: Boolean, includeAttachments: Boolean) {
        viewModelScope.launch {
            try {
                val notes = notes(rule)
                result.value = if (destination == ExportDestination.CLIPBOARD) {
                    // The clipboard always gets Markdown, whatever format was chosen.
                    KeyboardUtils.copyText(activity, notes.joinToString("\n\n") { markdown(it) })
                    ExportResult("已复制 ${notes.size} 条笔记到剪贴板", null)
                } else {
                    // Attachments need a zip, so a single file is written only when they are off.
                    val file = withContext(Dispatchers.IO) { write(notes, format, singleFile && !includeAttachments, includeAttachments) }
                    ExportResult("已导出 ${notes.size} 条笔记", file)
                }
            } catch (e: Exception) {
                // On failure only a toast shows, and result keeps its previous value.
                ToastUtils.show("导出失败：${e.message}")
            }
        }
    }

    fun shareFile(activity: Activity, file: File) = FileOpener.sendFile(activity, file.path)

    private fun write(notes: List<XBlock>, format: ExportFormat, singleFile: Boolean, includeAttachments: Boolean): File {
        // mkdirs creates the Export folder on first use and does nothing once it exists.
        val dir = File(AppFiles.instance().rootDir(), "Export").apply { mkdirs() }
        val name = "inBox_export_" + BackupRestorer.stamp()
        // Single file: all notes are rendered into one file, named with BackupRestorer.stamp().
        if (singleFile) return File(dir, "$name.${format.extension}").also { file -> file.outputStream().use { render(notes, format, it) } }
        val zipFile = File(dir, "$name.zip")
        ZipOutputStream(zipFile.outputStream()).use { zip ->
            val names = mutableSetOf<String>()
            for (note in notes) {
                // An entry is named by the note's title, or by its published time when the title
                // is blank; a note with no date uses the time of 0 ms.
                var entry = (note.title?.takeIf { it.isNotBlank() } ?: DateUtils.formatTime(note.published ?: java.util.Date(0)))
                    .replace(Regex("[\\\\/:*?\"<>|]"), "_")
                // Characters not allowed in file names have become underscores, and a repeated
                // name gets the note id, so two notes titled "a/b" become "a_b" and "a_b_42" for
                // id 42.
                if (!names.add(entry)) entry += "_${note.blockId}"
                zip.putNextEntry(ZipEntry("$entry.${format.extension}"))
                render(listOf(note), format, zip)
                zip.closeEntry()
                // Each note's attachments are written right after its own entry.
                if (!includeAttachments) continue
                for (resource in note.resourceList) {
                    // Resources whose local file is missing are skipped.
                    val file = File(resource.getAbsoluteLocalPath()).takeIf { it.isFile } ?: continue
                    // Attachment paths share the name set, so a file name already added, by this
                    // note or another, is stored only once.
                    if (!names.add("attachments/${file.name}")) continue
                    zip.putNextEntry(ZipEntry("attachments/${file.name}"))
                    // The entry stays open while the file is copied; closeEntry follows.
                    file.inputStream().use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
        }
        return zipFile
    }

    private fun render(notes: List<XBlock>, format: ExportFormat, out: OutputStream) {
        val text = when (format) {
            // In the text formats, notes are separated by a blank line.
            ExportFormat.MARKDOWN -> notes.joinToString("\n\n") { markdown(it) }
            ExportFormat.TEXT -> notes.joinToString("\n\n") { "${date(it)}\n${it.content.orEmpty()}" }
            // Every field is quoted and inner quotes are doubled, so He said "hi" becomes "He said
            // ""hi""", and commas or line breaks stay inside the field.
            ExportFormat.CSV -> "title,content,published\n" + notes.joinToString("") { note ->
                listOf(note.title.orEmpty(), note.content.orEmpty(), date(note)).joinToString(",") { "\"" + it.replace("\"", "\"\"") + "\"" } + "\n"
            }
            ExportFormat.JSON -> BackupRestorer(App.instance()).gson.toJson(notes)
            // PDF writes its own bytes, so it returns before the text write below.
            ExportFormat.PDF -> return pdf(notes.joinToString("\n\n") { "${date(it)}\n${it.content.orEmpty()}" }, out)
        }
        // toByteArray encodes as UTF-8, Kotlin's default charset for it.
        out.write(text.toByteArray())
    }

    /**
     * A note without a date shows the time of 0 ms in the device's time zone.
     */
    private fun date(note: XBlock) = DateUtils.formatTime(note.published ?: java.util.Date(0))

    /**
     * The heading is the title, or the date when the title is missing or blank.
     */
    private fun markdown(note: XBlock) = "# ${note.title?.takeIf { it.isNotBlank() } ?: date(note)}\n\n${note.content.orEmpty()}"

    /** The text on A4 pages, in the device's CJK font when it has one; a character the font lacks shows as "?". */
    private fun pdf(text: String, out: OutputStream) {
        // PDFBox on Android needs this call before fonts and documents are used.
        PDFBoxResourceLoader.init(App.instance())
        PDDocument().use { doc ->
            val cjk = File("/system/fonts/NotoSansCJK-Regular.ttc")
            // The first font of the system CJK collection is embedded as a subset; without that
            // file, the bundled LiberationSans font is used.
            val font = if (cjk.isFile) {
                var first: TrueTypeFont? = null
                // processAllFonts visits every font in the collection; only the first is kept.
                TrueTypeCollection(cjk).processAllFonts { if (first == null) first = it }
                PDType0Font.load(doc, first, true)
            } else {
                PDType0Font.load(doc, App.instance().assets.open("com/tom_roush/pdfbox/resources/ttf/LiberationSans-Regular.ttf"))
            }
            // Each line is cut into pieces of 40 characters, so a 100-character line gives pieces
            // of 40, 40 and 20; an empty line stays as one empty line.
            val lines = text.lines().flatMap { line ->
                line.map { c -> if (runCatching { font.encode(c.toString()) }.isSuccess) c else '?' }.joinToString("").chunked(40).ifEmpty { listOf("") }
            }
            // Each page takes 45 lines at 16 points of leading, starting at y 750, so the last
            // line sits at 750 − 44 × 16 = 46.
            for (page in lines.chunked(45)) {
                val pdfPage = PDPage()
                doc.addPage(pdfPage)
                PDPageContentStream(doc, pdfPage).use { stream ->
                    stream.beginText()
                    stream.setFont(font, 12f)
                    stream.setLeading(16f)
                    // The text starts 50 points from the left edge and 750 points up from the
                    // bottom edge.
                    stream.newLineAtOffset(50f, 750f)
                    page.forEach { stream.showText(it); stream.newLine() }
                    stream.endText()
                }
            }
            // save closes the stream it writes to; a zip entry must stay open.
            out.write(ByteArrayOutputStream().also { doc.save(it) }.toByteArray())
        }
    }
}
