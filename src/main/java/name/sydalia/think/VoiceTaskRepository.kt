/*
 * Null when the note's block, its extra data or the voice task is missing.
 */
package name.sydalia.think

import name.sydalia.think.entity.VoiceTask

/** The processing state of the voice notes, kept in each note's extra data. */
class VoiceTaskRepository {
    suspend fun findByNoteId(noteId: String): VoiceTask? = App.database.blockDao().findByNoteId(noteId)?.extraInfo?.voiceTask
}
