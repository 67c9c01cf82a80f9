/*
 * Orders StorageFile items newest first by swapping the operands of compareValues on lastModified.
 */
package name.sydalia.think.data.export

import java.util.Comparator
import name.sydalia.think.StorageFile

class DescendingLongComparator : Comparator<StorageFile> {
    override fun compare(o1: StorageFile, o2: StorageFile): Int {
        // 降序
        return compareValues(o2.lastModified, o1.lastModified)
    }
}
