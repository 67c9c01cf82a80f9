/*
 * Stores a quick phrase as a Room row and builds the presets; type 0 marks the user's own phrases,
 * and the presets use 1 to 3.
 */
package name.sydalia.think.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * A quick phrase of the input toolbar: the user's own text ([TYPE_NORMAL]) or a preset. "{{date}}"
 * in the content becomes the date of the day it is inserted.
 */
@Entity(tableName = "quick")
class XQuick(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var title: String? = null,
    var content: String? = null,
    var type: Int = TYPE_NORMAL,
    var sort: Int = 0
) : Serializable {
    fun isNormal() = type == TYPE_NORMAL

    /** A stored phrase is the same phrase as its edited copy (same id). */
    override fun equals(other: Any?) = this === other || (other is XQuick && id != 0L && other.id == id)

    /**
     * Hashes by id only, consistent with equals: unsaved phrases with id 0 equal only themselves,
     * yet all share one hash.
     */
    override fun hashCode() = id.hashCode()

    companion object {
        const val TYPE_NORMAL = 0

        fun quickLinkImg() = XQuick(title = "图片链接", content = "![]()", type = 1)

        fun quickDate() = XQuick(title = "日期", content = "{{date}}", type = 2)

        fun quickBox() = XQuick(title = "盒子", content = "#", type = 3)
    }
}
