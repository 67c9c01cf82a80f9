/*
 * Room data-access interfaces for tags and for tag-ref rows linking tags to notes, plus a small
 * in-memory cache of tag names. TagDao reads and writes the tag table, TagCountRepository handles
 * the tag_ref table and per-tag note counts, and TagNames keeps a snapshot of the live, non-box
 * tag names that editors read without touching the database. Callers must call TagNames.reload
 * after changing tags for suggestions to catch up.
 */
package name.sydalia.think

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import androidx.room.Transaction
import name.sydalia.think.entity.TagWithBlocks
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.XTagRef

@Dao
interface TagDao {

    /**
     * Only tags not in the recycle bin, ordered by the user's sort value and then by name.
     */
    @Query("SELECT * FROM tag WHERE isRemoved = 0 ORDER BY sort, name")
    suspend fun all(): List<XTag>

    /**
     * Matches the exact full name and does not filter on isRemoved, so a tag in the trash can be
     * returned. LIMIT 1 picks an arbitrary row if names repeat.
     */
    @Query("SELECT * FROM tag WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): XTag?

    @Query("SELECT * FROM tag WHERE tagId = :id")
    suspend fun findById(id: Long): XTag?

    @Insert
    suspend fun insert(tag: XTag): Long

    /** Every tag, those in the trash too. */
    @Query("SELECT * FROM tag")
    suspend fun getAll(): List<XTag>

    @Delete
    suspend fun deleteTag(tag: XTag)

    @Update
    suspend fun update(tag: XTag)

    @Query("UPDATE tag SET sort = :sort WHERE tagId = :tagId")
    suspend fun updateSort(tagId: Long, sort: Int)

    suspend fun getAllTags(): List<XTag> = all()

    @Query("DELETE FROM tag")
    suspend fun deleteAll()
}

typealias TagRepository = TagDao

/** The tag-ref rows: which notes carry which tag. */
@Dao
interface TagCountRepository {

    @Transaction
    @Query("SELECT * FROM tag WHERE tagId = :tagId")
    suspend fun getTagWithBlocks(tagId: Long): TagWithBlocks?

    @Query("SELECT * FROM tag_ref WHERE tagId = :tagId")
    suspend fun getTagBlockRefs(tagId: Long): List<XTagRef>

    /**
     * With IGNORE, a row that breaks a table constraint is skipped silently instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(ref: XTagRef)

    @Query("DELETE FROM tag_ref")
    suspend fun deleteAll()

    @Query("SELECT * FROM tag_ref")
    suspend fun all(): List<XTagRef>

    @Query("DELETE FROM tag_ref WHERE tagId = :tagId")
    suspend fun deleteRefs(tagId: Long)

    /** How many notes not in the recycle bin carry each tag; a tag none carries has no row. */
    @Query("SELECT r.tagId AS tagId, COUNT(*) AS count FROM tag_ref r JOIN block b ON b.blockId = r.blockId WHERE b.isRemoved = 0 GROUP BY r.tagId")
    suspend fun getTagCounts(): List<TagCount>
}

/**
 * Filled by Room from the tagId and count column aliases of getTagCounts, so the names must match
 * those aliases.
 */
class TagCount(val tagId: Long, val count: Int)

/** The names of the tags, kept for the editors' "#" suggestions (read on the main thread). */
object TagNames {
    @Volatile
    private var names: List<String> = emptyList()

    fun names(): List<String> = names

    suspend fun reload() {
        names = App.database.tagDao().all().filter { !it.isBox }.map { it.name }
    }
}
