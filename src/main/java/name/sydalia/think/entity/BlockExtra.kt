package name.sydalia.think.entity

import java.io.Serializable

/** The data of a note kept as JSON in [XBlock.extra]. */
class BlockExtra(var voice: List<AttachmentVoice>? = null, var voiceTask: VoiceTask? = null) : Serializable

/** How far a voice note's processing got: [state] "failed_polish" keeps the [transcript] it already has. */
class VoiceTask(var state: String, var transcript: String? = null) : Serializable

/** A voice recording attached to a note: its file and its length in milliseconds. */
data class AttachmentVoice(val path: String, val duration: Long = 0) : Serializable
