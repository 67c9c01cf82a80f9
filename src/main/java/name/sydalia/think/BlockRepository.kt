/*
 * Declares the Room DAO of the block table, which holds both notes and comments. Most reads leave
 * out rows with isRemoved = 1, which is the recycle bin. The backup reads and the noteId list
 * include them. Sync keeps its state in remoteEtag and remoteMtime, where a null etag marks a note
 * not yet uploaded. The companion's getInstance gives the DAO of the app's database.
 */
package name.sydalia.think

import android.content.Intent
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

    /**
     * Returns null when no row has this id, including rows in the recycle bin.
     */
    @Query("SELECT * FROM block WHERE blockId = :id")
    suspend fun findById(id: Long): XBlock?

    /** Notes and comments not in the recycle bin, oldest first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 ORDER BY published")
    suspend fun getAllBlocks(): List<XBlock>

    /** Notes and comments published in [start, end), oldest first. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND published >= :start AND published < :end ORDER BY published")
    suspend fun getBlocksBetween(start: Date, end: Date): List<XBlock>

    /**
     * Returns null when there is no note outside the recycle bin.
     */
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

    suspend fun loadAllBlocks(): List<XBlock> = getAllBlocks()

    suspend fun getBlock(id: Long): XBlock? = findById(id)

    /**
     * Runs the same lookup as findById, with an Int id.
     */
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

    /**
     * Returns the new row's id.
     */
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
    /** Every note, also those in the recycle bin. */
    suspend fun getAll(): List<XBlock> = everything()

    @Query("SELECT * FROM block WHERE noteId = :noteId LIMIT 1")
    suspend fun findByNoteId(noteId: String): XBlock?

    /** The notes not in the recycle bin that have not gone up to the cloud yet. */
    @Query("SELECT * FROM block WHERE isRemoved = 0 AND remoteEtag IS NULL ORDER BY blockId")
    suspend fun getUnsynced(): List<XBlock>

    @Query("UPDATE block SET noteId = :noteId WHERE blockId = :blockId")
    suspend fun updateNoteId(blockId: Long, noteId: String)

    @Query("UPDATE block SET imageJson = :imageJson WHERE blockId = :blockId")
    suspend fun updateImageJson(blockId: Long, imageJson: String)

    /**
     * Records the server's etag and change time, which takes the note out of getUnsynced.
     */
    @Query("UPDATE block SET remoteEtag = :etag, remoteMtime = :mtime WHERE blockId = :blockId")
    suspend fun markSynced(blockId: Long, etag: String, mtime: Long)

    /** Forgets which notes went up to the cloud; returns how many had a mark. */
    @Query("UPDATE block SET remoteEtag = NULL, remoteMtime = NULL WHERE remoteEtag IS NOT NULL OR remoteMtime IS NOT NULL")
    suspend fun clearRemoteSyncMarks(): Int

    /** Gives up the app's access to the SAF folders it was granted, once their files were moved into the app. */
    fun resetSafStorage() {
        // For every persisted URI grant, gives back its read permission.
        val resolver = App.instance().contentResolver
        resolver.persistedUriPermissions.forEach {
            resolver.releasePersistableUriPermission(it.uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    companion object {
        /**
         * Each call asks the database for its DAO.
         */
        fun getInstance(): BlockRepository = App.database.blockDao()
    }
}
