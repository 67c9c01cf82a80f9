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

    /** The notes (not the comments) not in the recycle bin, oldest first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND (parentId IS NULL OR parentId <= 0) ORDER BY published")
    suspend fun queryMainBlocks(): List<XBlock>

    /** Every note and comment not in the recycle bin, for a scan of all of them. */
    suspend fun loadBlocks(): List<XBlock> = getAllBlocks()

    @Query("SELECT * FROM block WHERE blockId = :id")
    suspend fun getBlockById(id: Int): XBlock?

    /** The newest note titled [title] in the recycle bin. */
    @Query("SELECT * FROM block WHERE isRemoved = 1 AND title = :title ORDER BY published DESC LIMIT 1")
    suspend fun findTrashedByTitle(title: String): XBlock?

    /** Notes not in the recycle bin whose title or text holds [text], those titled so first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND (title LIKE '%' || :text || '%' OR content LIKE '%' || :text || '%') ORDER BY title LIKE '%' || :text || '%' DESC, published DESC LIMIT 50")
    suspend fun search(text: String): List<XBlock>

    /** The noteIds of all notes, those in the recycle bin too. */
    @Query("SELECT noteId FROM block")
    suspend fun noteIds(): List<String>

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
