/*
 * Sorts File objects newest first by comparing lastModified() with the operands swapped.
 */
package name.sydalia.think.data.export

import java.io.File
import java.util.Comparator

class FileModifiedComparator : Comparator<File> {
    override fun compare(o1: File, o2: File): Int {
        return compareValues(o2.lastModified(), o1.lastModified())
    }
}
