package name.sydalia.think

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * One media file of a note, as kept in the media library's cache (rebuilt from the notes by
 * MediaViewModel). mediaUri is the resource's src in the note.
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
) {
    val displayTitle: String get() = mediaUri.substringAfterLast('/')
}
