/*
 * Defines the Room row of a note together with state that screens hang on it. Plain fields are
 * columns, many with SQL column defaults. The @Ignore fields hold loaded relations and display
 * state that Room neither reads nor writes, yet Java serialization still carries them. sourceMode
 * sits in the body, so it is no constructor argument and starts as normal. extraInfo parses extra
 * once and caches the result, even an empty BlockExtra, so later changes to extra are not seen
 * through it. resourceList decodes imageJson on every call, and edits to its list are never
 * written back here.
 */
package name.sydalia.think.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import name.sydalia.think.DialogType
import name.sydalia.think.JsonHelper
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
    var imageJson: String? = null,
    var updated: Date? = null,
    @ColumnInfo(defaultValue = "''")
    var noteId: String = "",
    @ColumnInfo(defaultValue = "0")
    var hasTag: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var hasLink: Boolean = false,
    /** The note this one comments on, when the editor has it at hand. */
    @Ignore
    var parentBlock: XBlock? = null,
    /** How many annotations the note has, when only the count is loaded. */
    @Ignore
    var annotationsCount: Int? = null,
    /** The note's ids on a Memos server. */
    var memoId: String? = null,
    var memosId: String? = null,
    /** The ETag and time (epoch ms) of the note's file in the cloud; null until the note is uploaded. */
    var remoteEtag: String? = null,
    var remoteMtime: Long? = null,
    @ColumnInfo(defaultValue = "0")
    var notInHomeForTag: Boolean = false,
    /** The cover image. */
    var conver: String? = null,
    var summary: String? = null,
    @ColumnInfo(defaultValue = "0")
    var hasConsume: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var isTop: Boolean = false,
    var topAt: Date? = null,
    @ColumnInfo(defaultValue = "0")
    var fromImport: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var ignoreStatistics: Boolean = false,
    var favoriteAt: Date? = null,
    var link: String? = null,
    /** More of the note's data as JSON (a [BlockExtra]), such as its voice recordings. */
    var extra: String? = null,
    var storageType: String? = null,
    @ColumnInfo(defaultValue = "0")
    var dislikeCount: Int = 0,
    var linkUrl: String? = null,
    var removedAt: Date? = null,
    @ColumnInfo(defaultValue = "0")
    var isShortText: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var isHideUrlPreview: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var hasFullText: Boolean = false,
    /** The notes this one links to, and the notes that link to it, when loaded with it. */
    @Ignore
    var linkList: List<XBlock>? = null,
    @Ignore
    var backLinkList: List<XBlock>? = null,
    /** The web links of the note, when loaded with it. */
    @Ignore
    var linkDataList: List<String>? = null,
    /** [extra], read. */
    @Ignore
    var extraEntity: BlockExtra? = null,
    /** The box (a tag that holds notes) the note is shown in. */
    @Ignore
    var box: XTag? = null,
    @Ignore
    var notShowCommentLayout: Boolean = false
) : Serializable {
    /** The input that wrote the note. */
    @ColumnInfo(defaultValue = "normal")
    var sourceMode: DialogType = DialogType.normal

    /** The note's annotations (comments on it), when loaded with it. */
    @Ignore
    var notations: List<XBlock>? = null

    // Not a column: @Ignore makes Room skip it, and nothing in this class sets it, so it stays
    // null until a caller assigns it. Changing it never reaches the database; notes and tags are
    // linked through XTagRef rows.
    @Ignore
    var tagList: List<XTag>? = null

    // Also skipped by Room and also null until set. It is kept apart from tagList, and nothing
    // here keeps the two in step, so filling one leaves the other as it was.
    @Ignore
    var tagStringList: List<String>? = null

    /** What an AI task running on the note tells of its progress. */
    @Ignore
    var aiProgressMsg: String? = null

    /** [extra] read once and kept in [extraEntity]; an empty one when the note has none. */
    val extraInfo: BlockExtra
        get() = extraEntity ?: (extra?.let { JsonHelper().fromJson<BlockExtra>(it, BlockExtra::class.java) } ?: BlockExtra())
            .also { extraEntity = it }

    /** The note's resources, read from imageJson. */
    val resourceList: List<XResourceInfo> get() = ResourceJsonConverter.fromJson(imageJson)
}
