/*
 * Builds notes for import. A Builder collects the text, a date used as both the publish and the
 * update time, an optional tag and an enabled flag. build turns these into an unsaved block
 * through NoteRepository.createBlock, and NoteRepository.save stores only enabled ones.
 */
package name.sydalia.think

import java.util.Date

object NoteItem {
    /** A note to import: its text, its date, a tag put under the text, and whether it is imported. */
    open class Builder(private val text: String) {
        /**
         * Defaults to the moment the builder was created.
         */
        private var time = Date()
        private var tag: String? = null
        private var enabled = true

        fun setTime(time: Date) {
            this.time = time
        }

        /**
         * Example: the tag "reading notes" becomes "readingnotes", and the text gets
         * "\n#readingnotes" appended. A null, empty or all-whitespace tag adds nothing.
         */
        fun setTag(tag: String?) {
            this.tag = tag
        }

        fun setEnabled(enabled: Boolean) {
            this.enabled = enabled
        }

        fun isEnabled() = enabled

        /** The note; a tag loses its spaces, as a tag ends at a space. */
        fun build() = NoteRepository.createBlock(
            text + (tag?.replace(Regex("\\s"), "")?.takeIf { it.isNotEmpty() }?.let { "\n#$it" } ?: ""), time, time
        ).apply { hasTag = MarkdownUtils.parseTags(content).isNotEmpty() }
    }
}

/** Where notes to import come from, with the tip on how to get them out of there. */
enum class ImportSource(val title: String, val tip: String) {
    /**
     * The only source so far.
     */
    JDReader("京东读书", "在京东读书的「笔记」页把笔记导出为 txt 文件，再用「导入手机文件」导入，每个文件成为一条笔记。")
}
