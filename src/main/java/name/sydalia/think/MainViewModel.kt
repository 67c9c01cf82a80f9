/*
 * Holds the main screen's state: the home list, the multi-selection and the note opened last.
 * One-off requests go to the screen through EventChannels. The writing methods run in
 * viewModelScope and change notes through the DAO, NoteRepository or TagStore. Each ends with
 * loadNotes, so notes is refreshed after every change. openBlock records the note that menu-picked
 * tags go to before it asks the screen to open that note.
 */
package name.sydalia.think

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import java.util.Date
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag
import name.sydalia.think.main.input.InputVM

/** The main screen's model; the quick input and the template editor hand it their results too. */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val savedBlock = EventChannel<XBlock>()
    val inputContent = EventChannel<String>()
    val patchSelectTagChannel = EventChannel<Wrap.ActionSelectTag>()
    val filterSelectTagChannel = EventChannel<Wrap.ActionSelectTag>()

    /** Runs [onConfirm], the step that sends and then clears the input. */
    fun confirmClear(activity: Activity, onConfirm: () -> Unit) = onConfirm()

    fun onBlockSaved(block: XBlock, activity: Activity) = savedBlock.post(block)

    fun updateBlock(block: XBlock, tags: List<String>) = savedBlock.post(block)

    fun setInputContent(content: String) = inputContent.post(content)

    /** The note opened last, which the tags picked from the menu go to. */
    class TagBlock(val mBlock: XBlock)

    private val tagBlock = MutableLiveData<TagBlock?>()
    private val tagNoteEvents = EventChannel<String?>()
    /** The notes the screen is asked to open, with where they were clicked (null once handled). */
    val openEvents = EventChannel<Pair<XBlock, ClickMode>?>()
    /** Set before a PRO function is asked for through [call]. */
    val openPro = EventChannel<Boolean>()
    val notes = MutableLiveData<List<XBlock>>()
    val selection = MutableLiveData<List<XBlock>>(emptyList())
    private val dao get() = App.database.blockDao()

    fun getTagBlock(): LiveData<TagBlock?> = tagBlock

    /** The tags ("work/meeting", without "#") whose notes are to be listed (null once handled). */
    fun getTagNoteEvents() = tagNoteEvents

    /** The notes of the home list, newest first: those of a box kept off home stay off it. */
    fun loadNotes() {
        // The DAO's result, with boxed-off notes removed and the order reversed.
        viewModelScope.launch { notes.value = dao.queryMainBlocks().filterNot { it.notInHomeForTag }.reversed() }
    }

    fun openBlock(block: XBlock, mode: ClickMode) {
        tagBlock.value = TagBlock(block)
        // The tag target is set before the open event goes out, so a handler that reads
        // getTagBlock already sees this note.
        call(block, mode)
    }

    fun call(block: XBlock, mode: ClickMode) = openEvents.post(block to mode)

    /**
     * Opens a new, empty note in the given mode.
     */
    fun open(entry: ClickMode) = call(XBlock(), entry)

    fun toggleSelection(block: XBlock) {
        val list = selection.value.orEmpty()
        // Membership is decided by blockId, not by object identity. Example: [1, 2] toggled with
        // note 2 gives [1]; toggled with note 3 it gives [1, 2, 3].
        selection.value = if (list.any { it.blockId == block.blockId }) list.filter { it.blockId != block.blockId } else list + block
    }

    fun resetSelection() {
        selection.value = emptyList()
    }

    /** Saves a note the editor built, with its tags and links. */
    fun saveBlock(event: InputVM.BlockEvent) {
        viewModelScope.launch {
            val block = event.block
            // A note without a publication time gets the current time; one that has a time keeps
            // it.
            if (block.published == null) block.published = Date()
            NoteRepository.updateBlockLinks(block, autoRefresh = true)
            loadNotes()
        }
    }

    /** Puts [blocks] into the box [tag]: they carry its tag, and leave home while the box is not on home. */
    fun bindTagToBlocks(tag: XTag, blocks: List<XBlock>) {
        viewModelScope.launch {
            TagStore().let { tags -> blocks.forEach { tags.saveTagRefs(it, listOf(tag)) } }
            blocks.forEach {
                // The flag follows the box: a box shown on home keeps its notes on home, any other
                // box takes them off.
                it.notInHomeForTag = !tag.includeInHome
                dao.updateBlock(it)
            }
            loadNotes()
        }
    }

    /** Adds [tags] to [blocks]: each note's text ends with the "#tag"s it lacks, and carries the tags. */
    fun addTags(blocks: List<XBlock>, tags: List<XTag>) {
        viewModelScope.launch {
            blocks.forEach { block ->
                val has = MarkdownUtils.parseTags(block.content).map { it.removePrefix("#") }
                val missing = tags.filter { it.name !in has }
                if (missing.isNotEmpty()) {
                    // Example: "Buy milk #home  " with the tags home and work gives "Buy milk
                    // #home #work ". Trailing spaces are trimmed, and one space is added at the
                    // end.
                    block.content = block.content.orEmpty().trimEnd() + missing.joinToString("") { " #${it.name}" } + " "
                    block.hasTag = true
                    NoteRepository.saveBlock(block)
                } else {
                    // When the text already has every tag, only the tag references are stored and
                    // the content stays as it is.
                    TagStore().saveTagRefs(block, tags)
                }
            }
            loadNotes()
        }
    }

    /** Uploads the notes not yet in the cloud and tells how it went. */
    fun syncNow() {
        viewModelScope.launch {
            // The toast gives the processed count on success, or the error message (blank when
            // none) on failure.
            val result = SyncService.get().syncAll()
            val app = getApplication<Application>()
            ToastUtils.show(
                if (result.isSuccess) app.getString(R.string.toast_sync_done, result.processedCount)
                else app.getString(R.string.toast_sync_failed, result.errorMessage.orEmpty())
            )
        }
    }
}
