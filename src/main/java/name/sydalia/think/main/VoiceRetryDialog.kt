/*
 * Asks the user to confirm a retry of a failed voice note, offering either a polish-only retry or
 * a full transcription retry. The choice comes from the note's stored voice task, read on the IO
 * dispatcher. The same flag picks the dialog texts and is handed, with the note id, to
 * RetryVoiceTaskListener on the confirm button.
 */
package name.sydalia.think.main

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.VoiceTaskRepository

// 检测重试前状态，展示对应的重试确认文案。
internal suspend fun MainActivity.showVoiceRetryDialog(noteId: String) {
    // The lookup runs off the main thread, and any failure becomes null, so the dialog falls back
    // to offering a full transcription retry.
    val record = withContext(Dispatchers.IO) {
        runCatching { VoiceTaskRepository().findByNoteId(noteId) }.getOrNull()
    }
    // 润色失败且已有转写文本时，只需重试润色
    val isPolishRetry = record?.state == "failed_polish" &&
        !record.transcript.isNullOrEmpty()
    // Example: state "failed_polish" with transcript "abc" gives the polish title and message. The
    // same state with an empty transcript, any other state, or a null record gives the transcribe
    // texts.
    val titleRes = if (isPolishRetry) R.string.voice_task_retry_polish_title
    else R.string.voice_task_retry_transcribe_title
    val messageRes = if (isPolishRetry) R.string.voice_task_retry_polish_message
    else R.string.voice_task_retry_transcribe_message
    // Only the first six characters of the note id are logged.
    Logger.tag("VoiceTask").info(
        "[VoiceTask] 弹出重试确认: noteId=${noteId.take(6)}, state=${record?.state}, polishRetry=$isPolishRetry"
    )
    // The dialog is built on the activity itself, and only the positive button carries a listener.
    MaterialDialog.Builder(this)
        .title(getString(titleRes))
        .message(getString(messageRes))
        .positiveButton(R.string.voice_retry, RetryVoiceTaskListener(noteId, isPolishRetry, this))
        .cancelButton()
        .show()
}
