/*
 * Declares the Room queries for the links between notes and the EntityKey interface that names a
 * row's key.
 */
package name.sydalia.think

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import name.sydalia.think.entity.BlockLinkRef

/** A row's key as the sync and backup code name it. */
interface EntityKey {
    fun entityId(): String
}

/** The links between notes: note blockId links to note blockLinkId under the text blockLinkTitle. */
@Dao
interface BlockLinkDao {

    /**
     * Returns every link of every note.
     */
    @Query("SELECT * FROM BlockLinkRef")
    suspend fun getAll(): List<BlockLinkRef>

    /** The links written in note [blockId]. */
    @Query("SELECT * FROM BlockLinkRef WHERE blockId = :blockId")
    suspend fun linksOf(blockId: Long): List<BlockLinkRef>

    /**
     * Empties the whole links table.
     */
    @Query("DELETE FROM BlockLinkRef")
    suspend fun deleteAll()

    /**
     * REPLACE overwrites a row that has the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(ref: BlockLinkRef)

    @Delete
    suspend fun delete(ref: BlockLinkRef)
}
