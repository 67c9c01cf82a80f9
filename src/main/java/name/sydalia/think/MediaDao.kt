/*
 * The Room queries over the media_item table. MediaViewModel reads the table page by page through
 * page and replaces its contents with clear and insertAll.
 */
package name.sydalia.think

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query

/** The media library's cache. */
@Dao
interface MediaDao {

    /**
     * Tells whether the cache holds anything; 0 means it was never filled or is empty.
     */
    @Query("SELECT COUNT(*) FROM media_item")
    suspend fun count(): Int

    /**
     * One page, newest note first and a note's media in their order; a null type takes every
     * type, a blockId of 0 every note.
     */
    @Query("SELECT * FROM media_item WHERE (:type IS NULL OR mediaType = :type) AND (:blockId = 0 OR blockId = :blockId) ORDER BY createdAt DESC, id LIMIT :limit OFFSET :offset")
    suspend fun page(type: String?, blockId: Long, limit: Int, offset: Int): List<MediaItem>

    @Query("DELETE FROM media_item")
    suspend fun clear()

    @Insert
    suspend fun insertAll(items: List<MediaItem>)

    @Delete
    suspend fun delete(item: MediaItem)
}
