/*
 * Holds the quick-input editor's state, which is normal or supplement mode and the note being
 * supplemented, and drives voice notes through transcription, polishing and saving. retryNote
 * reads the note's stored voice task to pick a polish-only or a full run. It clears the task and
 * writes the note back before processing starts. saveBlock runs in a fixed order: transcribe
 * (voice scope only), polish, save, then announce the change.
 */
package name.sydalia.think.main.input

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.App
import name.sydalia.think.EventChannel
import name.sydalia.think.NoteRepository
import name.sydalia.think.ProcessScope
import name.sydalia.think.entity.BlockVoiceStore
import name.sydalia.think.entity.XBlock

/**
 * The editor's model: turns the editor's text into notes (PrepareBlock and the files beside it)
 * and saves voice and polished notes.
 */
class InputVM : ViewModel() {

    /**
     * clearInputState resets this together with supplementState, so the two should change
     * together.
     */
    enum class Mode { normal, supplement }

    /** The note the editor is writing a supplement to. */
    class SupplementState(val block: XBlock)

    /** A note built from the editor, with its tags and the notes it links to. */
    class BlockEvent(val block: XBlock, val tags: List<String>, val links: MutableList<Wrap.LinkBlock>)

    internal val vmTag = "InputVM"
    /**
     * This is the same NoteRepository object that saveBlock calls directly.
     */
    internal val biLinkRepository = NoteRepository
    val supplementState = MutableLiveData<SupplementState?>()
    val blockEvents = EventChannel<BlockEvent>()
    /** A note (a restored draft) for the editor to show. */
    val events = EventChannel<XBlock>()
    var mode = Mode.normal
    private val voiceNoteProcessor = VoiceNoteProcessorFactory()
    private val polishProcessor = PolishProcessorFactory()

    /** Processes a failed voice note again: only the polish when that failed with the transcript kept, else all of it. */
    fun retryNote(noteId: String) {
        viewModelScope.launch {
            // An unknown note id ends the coroutine quietly, so nothing is retried.
            val block = App.database.blockDao().findByNoteId(noteId) ?: return@launch
            val task = block.extraInfo.voiceTask
            val polishOnly = task?.state == "failed_polish" && !task.transcript.isNullOrEmpty()
            // The kept transcript becomes the content, so the polish step starts from that text
            // instead of transcribing again.
            if (polishOnly) block.content = task?.transcript
            // The failed task is removed and written back before processing, so the stored note no
            // longer carries the failed state while it is reprocessed.
            block.extraInfo.voiceTask = null
            BlockVoiceStore.writeBack(block)
            if (polishOnly) processPolishOnly(block, ProcessScope.polishOnly) else processVoiceNote(block, ProcessScope.voiceNote)
        }
    }

    /**
     * This uses LiveData's value setter, so it must be called on the main thread.
     */
    fun clearInputState() {
        supplementState.value = null
        mode = Mode.normal
    }

    /** Transcribes a voice note ([ProcessScope.voiceNote]), polishes the text and saves the note. */
    suspend fun saveBlock(block: XBlock, scope: ProcessScope) {
        // Only the voiceNote scope transcribes. Any other scope polishes the existing content, and
        // null content is treated as "".
        val text = if (scope == ProcessScope.voiceNote) voiceNoteProcessor.transcribe(block) else block.content ?: ""
        block.content = polishProcessor.polish(text)
        NoteRepository.saveBlock(block, autoRefresh = false)
        // This runs only after the save has returned, because each step of this suspend function
        // waits for the one before.
        notifyVoiceNoteChanged(block)
    }
}
