package name.sydalia.think

import name.sydalia.think.entity.XBlock

/**
 * Stand-in for the speech-to-text service of voice notes, which no package here provides. A voice
 * note arrives with the recorder's transcript as its content; this stand-in takes that text as the
 * transcription.
 */
class VoiceNoteProcessor {

    fun transcribe(block: XBlock): String = block.content ?: ""
}
