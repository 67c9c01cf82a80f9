package name.sydalia.think

/** The input a note was written in. */
enum class DialogType { normal, quick }

/** The screen the input toolbar serves. */
enum class InputScene { normal, quick, edit }

/** The mark around the cursor, reported by the editor. */
enum class MarkCharsType { none, bold, highlight }

/** What InputVM.saveBlock does to a note before saving it. */
enum class ProcessScope { voiceNote, polishOnly }
