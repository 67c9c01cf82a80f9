/*
 * Renames note-builder parts for import code: ImportType aliases ImportWay, and ImportEntry
 * exposes the builder's time through setDate and its enabled flag as isSelected.
 */
package name.sydalia.think.data.import_

import name.sydalia.think.ImportWay
import name.sydalia.think.NoteItem
import java.util.Date

typealias ImportType = ImportWay

object NoteImporter {
    /** A file's note to import; a selected one is saved. */
    class ImportEntry(text: String) : NoteItem.Builder(text) {
        fun setDate(date: Date) = setTime(date)

        var isSelected: Boolean
            get() = isEnabled()
            set(value) = setEnabled(value)
    }
}
