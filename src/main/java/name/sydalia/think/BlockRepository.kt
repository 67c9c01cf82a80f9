package name.sydalia.think

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import name.sydalia.think.entity.XBlock
import java.util.Date

/**
 * The notes (blocks) table.
 */
@Dao
interface BlockRepository {

    @Query("SELECT * FROM block WHERE blockId = :id")
    suspend fun findById(id: Long): XBlock?

    /** Notes and comments not in the recycle bin, oldest first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 ORDER BY published")
    suspend fun getAllBlocks(): List<XBlock>

    /** Notes and comments published in [start, end), oldest first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND published >= :start AND published < :end ORDER BY published")
    suspend fun getBlocksBetween(start: Date, end: Date): List<XBlock>

    @Query("SELECT MIN(published) FROM block WHERE isRemoved = 0")
    suspend fun getFirstPublished(): Date?

    /** The newest note titled [title], the target of a link "[[title]]". */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND title = :title ORDER BY published DESC LIMIT 1")
    suspend fun findByTitle(title: String): XBlock?

    @Insert
    suspend fun insertBlock(block: XBlock): Long

    @Update
    suspend fun updateBlock(block: XBlock)

    @Insert
    suspend fun insert(block: XBlock): Long

    /** Every note and comment, the recycle bin's too, as a backup holds them. */
    @Query("SELECT * FROM block")
    fun everything(): List<XBlock>

    @Query("DELETE FROM block")
    fun deleteAll()

    @Insert
    fun insertAll(blocks: List<XBlock>)
}
