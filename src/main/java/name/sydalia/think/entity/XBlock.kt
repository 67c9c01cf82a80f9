package name.sydalia.think.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import name.sydalia.think.DialogType
import name.sydalia.think.ResourceJsonConverter
import java.io.Serializable
import java.util.Date

/**
 * One note. A note with a parentId above 0 is a comment on that note; imageJson holds the note's
 * resources (images, videos, voice, attachments) as a JSON list.
 */
@Entity(tableName = "block")
class XBlock(
    @PrimaryKey(autoGenerate = true)
    var blockId: Long = 0,
    var title: String? = null,
    var content: String? = null,
    var published: Date? = null,
    var parentId: Long? = null,
    @ColumnInfo(defaultValue = "0")
    var favorite: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var isArchived: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var isRemoved: Boolean = false,
    var imageJson: String? = null
) : Serializable {
    var updated: Date? = null
    @ColumnInfo(defaultValue = "''")
    var noteId: String = ""
    @ColumnInfo(defaultValue = "0")
    var hasTag: Boolean = false
    @ColumnInfo(defaultValue = "0")
    var hasLink: Boolean = false
    /** The ETag and time (epoch ms) of the note's file in the cloud; null until the note is uploaded. */
    var remoteEtag: String? = null
    var remoteMtime: Long? = null
    /** The input that wrote the note. */
    @ColumnInfo(defaultValue = "normal")
    var sourceMode: DialogType = DialogType.normal

    /** The note this one comments on, when the editor has it at hand. */
    @Ignore
    var parentBlock: XBlock? = null

    /** The note's annotations (comments on it), when loaded with it. */
    @Ignore
    var notations: List<XBlock>? = null

    /** How many annotations the note has, when only the count is loaded. */
    @Ignore
    var annotationsCount: Int? = null

    /** The note's resources, read from imageJson. */
    val resourceList: List<XResourceInfo> get() = ResourceJsonConverter.fromJson(imageJson)
}
