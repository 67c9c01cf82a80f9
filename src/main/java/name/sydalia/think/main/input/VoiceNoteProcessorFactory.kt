package name.sydalia.think.main.input

import name.sydalia.think.VoiceNoteProcessor

/** 创建 VoiceNoteProcessor。 */
internal val VoiceNoteProcessorFactory: () -> VoiceNoteProcessor = {
	VoiceNoteProcessor()
}
