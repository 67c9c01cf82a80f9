/*
 * Turns pasted or shared text into notes. handleIntent takes the way from the intent's "string2"
 * extra by enum name (TimeNote when missing or unknown) plus the raw text. parse hands the text to
 * NoteTextParser, split by dates for timestamp notes or by the way's marker otherwise, and
 * publishes a ParseResult. importNotes saves each builder, refreshes the app's services and
 * reports the count through finishEvent. handleIntent and parse set LiveData values directly, so
 * they must run on the main thread.
 */
package name.sydalia.think

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.data.cloud.sdf
import java.util.Date

/** Where the text of the import form comes from; the reading apps' exports mark each passage with [marker]. */
enum class ImportWay(val title: String, val marker: String) {
    /**
     * TimeNote text is split by its date lines, not by a marker.
     */
    TimeNote("时间戳笔记导入", ""),
    WeBook("微信读书导入", ">>"),
    DuoKan("多看阅读导入", "原文："),
    IReader("掌阅导入", "原文：")
}

/** The notes parsed from the form's text, and the way they were parsed. */
class ParseResult(val notes: List<NoteItem.Builder>, val options: ImportWay)

/** The import form's model: reads the way and the text it was started with, parses the text, imports the notes. */
class ImportNoteViewModel : ViewModel() {

    val finishEvent = MutableLiveData<Int>()
    val importWay = MutableLiveData<ImportWay?>()
    val markdownText = MutableLiveData<String>()
    val parseResult = MutableLiveData<ParseResult>()

    fun handleIntent(intent: Intent) {
        importWay.value = ImportWay.values().firstOrNull { it.name == intent.getStringExtra("string2") } ?: ImportWay.TimeNote
        markdownText.value = intent.getStringExtra("text").orEmpty()
    }

    fun parse(text: String) {
        val way = importWay.value ?: ImportWay.TimeNote
        val notes = if (way == ImportWay.TimeNote) {
            NoteTextParser.timeNotes(text).map { (content, date) -> NoteItem.Builder(content).apply { setTime(date) } }
        } else {
            NoteTextParser.readingNotes(text, way.marker)
        }
        parseResult.value = ParseResult(notes, way)
    }

    fun importNotes(notes: List<NoteItem.Builder>, options: ImportWay) {
        viewModelScope.launch {
            // Saved one after another in the view model's scope, which is cancelled when the model
            // is cleared, so leaving the form stops any remaining saves.
            notes.forEach { NoteRepository.save(it, false) }
            AppServices.refresh()
            ToastUtils.show("已导入 ${notes.size} 条笔记（${options.title}）")
            // Set only after every note is saved, carrying how many were imported.
            finishEvent.value = notes.size
        }
    }
}

object NoteTextParser {

    /** The date a line starts with ("yyyy-MM-dd HH:mm:ss"), if it does. */
    fun dateOf(line: String): Date? =
        if (line.length < 19) null else try { sdf.parse(line.substring(0, 19)) } catch (e: Exception) { null }

    /**
     * Timestamp notes: each note starts at a line that begins with its date; the rest of that line and the lines
     * up to the next date are its text. Text before the first date is skipped.
     */
    fun timeNotes(text: String): List<Pair<String, Date>> {
        val notes = mutableListOf<Pair<StringBuilder, Date>>()
        text.lines().forEach { line ->
            val date = dateOf(line.trim())
            // A line whose first 19 characters, once trimmed, parse as a date starts a note with
            // the rest of that line. Any other line is appended untrimmed to the open note, or
            // dropped if no date came yet.
            if (date != null) notes += StringBuilder(line.trim().substring(19).trim()) to date
            else notes.lastOrNull()?.first?.append('\n')?.append(line)
        }
        // Notes whose text trims to nothing, such as a lone date line, are left out.
        return notes.map { it.first.toString().trim() to it.second }.filter { it.first.isNotEmpty() }
    }

    /**
     * Notes exported from a reading app: "《book》" names the book, which tags each note; a line that starts with
     * [marker] starts a note (a passage), and the lines after it that are no chapter ("◆", "■") add the reader's
     * thoughts; a date line dates the notes after it.
     */
    fun readingNotes(text: String, marker: String): List<NoteItem.Builder> {
        var book: String? = null
        var date = Date()
        val notes = mutableListOf<Pair<StringBuilder, Date>>()
        // Lines are trimmed and blank ones dropped, so a note loses its indentation and its empty
        // lines.
        for (line in text.lines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val lineDate = dateOf(line)
            when {
                // Only the first 《…》 line names the book; later ones fall through to the last case
                // and join the open note as text.
                book == null && line.startsWith("《") -> book = line.substringAfter("《").substringBefore("》")
                // Dates are checked before the marker, so a date line never starts a note; notes
                // before any date line get the time of parsing.
                lineDate != null -> date = lineDate
                line.startsWith(marker) -> notes += StringBuilder(line.removePrefix(marker).trim()) to date
                line.startsWith("◆") || line.startsWith("■") -> Unit
                else -> notes.lastOrNull()?.first?.append('\n')?.append(line)
            }
        }
        // Every note of one text gets the same book tag, null when no book line was found.
        return notes.map { (content, day) -> NoteItem.Builder(content.toString()).apply { setTime(day); setTag(book) } }
    }
}
