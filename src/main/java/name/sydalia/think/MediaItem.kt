/*
 * A Room entity for one cached media file. The primary constructor maps the table's columns, and
 * the secondary one turns a picked file into an item. UploadInfo reads the file through
 * originPath.
 */
package name.sydalia.think

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One media file of a note, as kept in the media library's cache (rebuilt from the notes by
 * MediaViewModel). mediaUri is the resource's src in the note. It is also a file to upload.
 */
@Entity(tableName = "media_item")
class MediaItem(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var mediaType: MediaType = MediaType.IMAGE,
    var mediaUri: String = "",
    var blockId: Long = 0,
    var blockTitle: String? = null,
    var createdAt: Date? = null,
    var fileSize: Long? = null,
    /** Seconds of a video or recording, where known. */
    var duration: Long? = null
) : UploadInfo {
    /** A picked file, as the upload code makes one: its path and kind; a size below 0 is unknown. */
    @Ignore
    constructor(
        path: String, name: String, mimeType: String, thumbnail: String, selected: Boolean, orientation: Int,
        size: Long, kind: MediaKind, isVideo: Boolean
    ) : this(mediaType = if (isVideo) MediaType.VIDEO else MediaType.IMAGE, mediaUri = path, fileSize = size.takeIf { it >= 0 })

    /** What the file stands for, such as the note's resource it was made from. */
    @Ignore
    var mData: Any? = null

    /**
     * The upload path is the same string as the note's src.
     */
    override val originPath: String get() = mediaUri

    /**
     * The text after the last "/": "/sdcard/a/b.jpg" gives "b.jpg". A value with no "/" is
     * returned whole.
     */
    val displayTitle: String get() = mediaUri.substringAfterLast('/')
}
