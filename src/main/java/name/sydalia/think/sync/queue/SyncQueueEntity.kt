/*
 * Defines the Room table of queued note sync operations and the DAO that moves rows between
 * statuses. A task is inserted as pending, and dequeue claims the due rows as processing. The
 * engine then calls markDone or markFailed. cleanupZombieTasks and resetStaleFailed bring stuck or
 * old rows back, and cleanupDoneTasks trims the history. updatedAt is written from SQL in epoch
 * milliseconds, while nextRetryAt is a text time.
 */
package name.sydalia.think.sync.queue

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query
import androidx.room.Transaction
import java.util.Date

/**
 * One queued sync operation on a note. status is "pending" (waiting, or waiting for nextRetryAt), "processing"
 * (dequeued), "done" or "failed" (out of tries). nextRetryAt is a UTC "yyyy-MM-dd HH:mm:ss" time, so it compares
 * with SQLite's datetime('now').
 */
@Entity(tableName = "sync_queue")
data class SyncQueueEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val noteId: String,
    val op: String,
    val priority: String,
    val retryCount: Int,
    val status: String,
    val lastEnqueueReason: String?,
    val createdAt: Date,
    val updatedAt: Date = createdAt,
    val nextRetryAt: String? = null,
    val lastError: String? = null
) {
    /**
     * This keeps only the fields needed to run the operation and drops status, reasons and times.
     */
    fun toTask() = SyncQueueTask(id, noteId, op, priority, retryCount)
}

/** A dequeued operation, as the sync engine works on it. */
data class SyncQueueTask(val id: Long, val noteId: String, val op: String, val priority: String, val retryCount: Int)

/** The sync queue table. Times written by SQL are epoch milliseconds, as the Date converter stores them. */
@Dao
interface SyncQueueDao {

    @Insert
    suspend fun insert(entity: SyncQueueEntity): Long

    @Query("SELECT * FROM sync_queue WHERE id = :id")
    suspend fun getById(id: Long): SyncQueueEntity?

    /** The pending tasks that are due, by priority ("P0" first), then oldest first; they become "processing". */
    @Transaction
    suspend fun dequeue(limit: Int): List<SyncQueueEntity> {
        // Selecting and marking run in one transaction, so the returned rows are exactly the ones
        // marked.
        val due = dueTasks(limit)
        markProcessing(due.map { it.id })
        // The rows were read before the update, so the copies get the new status in memory. Their
        // updatedAt still holds the old value.
        return due.map { it.copy(status = "processing") }
    }

    /**
     * nextRetryAt and datetime('now') share the "yyyy-MM-dd HH:mm:ss" form, so the text comparison
     * is chronological. priority sorts as text, so "P0" < "P1" < "P2".
     */
    @Query(
        "SELECT * FROM sync_queue WHERE status = 'pending' AND (nextRetryAt IS NULL OR nextRetryAt <= datetime('now')) " +
            "ORDER BY priority, createdAt, id LIMIT :limit"
    )
    suspend fun dueTasks(limit: Int): List<SyncQueueEntity>

    @Query("UPDATE sync_queue SET status = 'processing', updatedAt = $NOW WHERE id IN (:ids)")
    suspend fun markProcessing(ids: List<Long>)

    /**
     * Unlike dueTasks, this ignores nextRetryAt and changes no status.
     */
    @Query("SELECT * FROM sync_queue WHERE status = 'pending' ORDER BY priority, createdAt, id LIMIT :limit")
    suspend fun getPendingTasks(limit: Int): List<SyncQueueEntity>

    @Query("SELECT * FROM sync_queue WHERE status = 'pending' AND noteId IN (:noteIds)")
    suspend fun getPendingTasksByNoteIds(noteIds: List<String>): List<SyncQueueEntity>

    @Query("SELECT * FROM sync_queue WHERE status = 'failed' ORDER BY updatedAt DESC")
    suspend fun getFailedTasks(): List<SyncQueueEntity>

    @Query("SELECT COUNT(*) FROM sync_queue WHERE status = 'pending' AND noteId = :noteId AND op = :op")
    suspend fun countPendingTasks(noteId: String, op: String): Int

    @Query("SELECT COUNT(*) FROM sync_queue WHERE status = 'pending'")
    suspend fun getPendingCount(): Int

    @Query("SELECT COUNT(*) FROM sync_queue WHERE status = 'failed'")
    suspend fun getFailedCount(): Int

    /** Tasks not done yet: pending, processing or failed. */
    @Query("SELECT COUNT(*) FROM sync_queue WHERE status != 'done'")
    fun observeOutstandingCount(): LiveData<Int>

    @Query("UPDATE sync_queue SET status = 'done', updatedAt = $NOW WHERE id = :id")
    suspend fun markDone(id: Long)

    @Query("UPDATE sync_queue SET status = 'done', updatedAt = $NOW WHERE id IN (:ids)")
    suspend fun markAllDone(ids: List<Long>)

    /**
     * Returns the number of rows changed. Rows already done or failed are left as they are.
     */
    @Query("UPDATE sync_queue SET status = 'done', updatedAt = $NOW WHERE noteId = :noteId AND status IN ('pending', 'processing')")
    suspend fun markDoneByNoteId(noteId: String): Int

    /** One more failed try: back to pending until [nextRetryAt], or failed once [maxRetries] tries are used. */
    @Query(
        "UPDATE sync_queue SET retryCount = retryCount + 1, lastError = :error, nextRetryAt = :nextRetryAt, " +
            "status = CASE WHEN retryCount + 1 >= :maxRetries THEN 'failed' ELSE 'pending' END, updatedAt = $NOW WHERE id = :id"
    )
    /**
     * The CASE sees retryCount before the increment. Example with maxRetries 3: stored counts 0
     * and 1 go back to pending, while count 2 becomes 3 and fails. nextRetryAt is written even on
     * a failed row.
     */
    suspend fun markFailed(id: Long, error: String, maxRetries: Int, nextRetryAt: String)

    /**
     * Clears the wait so the row is due at once. retryCount is kept.
     */
    @Query("UPDATE sync_queue SET status = 'pending', nextRetryAt = NULL, updatedAt = $NOW WHERE id = :id")
    suspend fun retryTask(id: Long)

    /**
     * Only pending rows are deleted, so processing rows survive.
     */
    @Query("DELETE FROM sync_queue WHERE status = 'pending' AND noteId = :noteId")
    suspend fun cancelPendingTasksByNoteId(noteId: String): Int

    @Query("DELETE FROM sync_queue WHERE status = 'pending' AND noteId IN (:noteIds)")
    suspend fun cancelPendingTasksByNoteIds(noteIds: List<String>): Int

    /**
     * Keeps the keepRecent newest done rows by updatedAt, with id breaking ties. Example:
     * keepRecent 100 with 250 done rows deletes 150.
     */
    @Query(
        "DELETE FROM sync_queue WHERE status = 'done' AND id NOT IN " +
            "(SELECT id FROM sync_queue WHERE status = 'done' ORDER BY updatedAt DESC, id DESC LIMIT :keepRecent)"
    )
    suspend fun cleanupDoneTasks(keepRecent: Int): Int

    /** Tasks dequeued before [cutoff] and never finished go back to pending. */
    @Query("UPDATE sync_queue SET status = 'pending', updatedAt = $NOW WHERE status = 'processing' AND updatedAt < :cutoff")
    suspend fun cleanupZombieTasks(cutoff: Date): Int

    @Query("DELETE FROM sync_queue WHERE status = 'pending'")
    suspend fun clearAllPending(): Int

    /**
     * retryCount returns to 0, so each task gets its full number of tries again.
     */
    @Query("UPDATE sync_queue SET status = 'pending', retryCount = 0, nextRetryAt = NULL, updatedAt = $NOW WHERE status = 'failed'")
    suspend fun resetFailedToPending(): Int

    /** Pending tasks whose retry time is not in the "yyyy-MM-dd HH:mm:ss" form would never come due: retry now. */
    @Query("UPDATE sync_queue SET nextRetryAt = NULL WHERE status = 'pending' AND nextRetryAt IS NOT NULL AND nextRetryAt NOT GLOB '$TIME_GLOB'")
    suspend fun normalizeLegacyRetryTime(): Int

    /**
     * Same reset, but only for failed rows last touched before cutoff.
     */
    @Query("UPDATE sync_queue SET status = 'pending', retryCount = 0, nextRetryAt = NULL, updatedAt = $NOW WHERE status = 'failed' AND updatedAt < :cutoff")
    suspend fun resetStaleFailed(cutoff: Date): Int

    companion object {
        /**
         * Whole seconds times 1000, so SQL-written times end in 000 milliseconds. Date values
         * written from Kotlin keep their milliseconds, but both use the same unit for cutoff
         * comparisons.
         */
        const val NOW = "CAST(strftime('%s', 'now') AS INTEGER) * 1000"
        /**
         * GLOB must match the whole value. A value with a "T" separator or with fractional seconds
         * does not match, and normalizeLegacyRetryTime clears it.
         */
        const val TIME_GLOB = "[0-9][0-9][0-9][0-9]-[0-9][0-9]-[0-9][0-9] [0-9][0-9]:[0-9][0-9]:[0-9][0-9]"
    }
}
