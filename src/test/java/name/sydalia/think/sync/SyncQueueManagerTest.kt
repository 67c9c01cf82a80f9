/*
 * Checks SyncQueueManager, the queue of note uploads kept in the sync_queue table. It covers
 * duplicate suppression, priority order on dequeue, retry back-off and final failure, cleanup,
 * recovery at start-up, and the path SyncService takes through the queue. Tasks move from pending
 * to dequeued and then to done, cancelled or failed. nextRetryAt is stored as a UTC "yyyy-MM-dd
 * HH:mm:ss" string, which the utc formatter parses to measure waits against the clock.
 */
package name.sydalia.think.sync

import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.NoteRepository
import name.sydalia.think.StorageSettings
import name.sydalia.think.SyncService
import name.sydalia.think.WebDavServer
import name.sydalia.think.app
import name.sydalia.think.insertRow
import name.sydalia.think.sync.queue.SyncQueueManager
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class SyncQueueManagerTest {

    /**
     * A single shared instance; dao is fetched again on every access from the same app database
     * the queue writes.
     */
    private val queue = SyncQueueManager.getInstance()
    private val dao get() = app().database().syncQueueDao()

    @Test
    fun aPendingDuplicateIsSkippedAndDueTasksLeaveByPriority() = runBlocking {
        queue.enqueue("a", "update", "P1")
        // The same note and op is still pending, so the second enqueue is skipped and three tasks
        // are pending.
        queue.enqueue("a", "update", "P1")
        queue.enqueueAll(listOf("b", "c"), "create")
        assertEquals(3, queue.getPendingCount())
        // The default-priority creates come out ahead of a's P1 update; dequeue takes every due
        // task at once, so pending drops to zero.
        assertEquals(listOf("b", "c", "a"), queue.dequeue().map { it.noteId })
        assertEquals(0, queue.getPendingCount())
        // The earlier task for a is no longer pending, so the same note can be queued again.
        queue.enqueue("a", "update")
        assertEquals(listOf("a"), queue.getPendingTasks().map { it.noteId })
    }

    @Test
    fun aFailedTaskWaitsItsBackOffAndFailsForGoodOnTheThirdTry() = runBlocking {
        queue.enqueue("n", "update")
        val id = queue.dequeue().single().id
        queue.markFailed(id, "HTTP 500")
        // The first failure sets a retry time about a second ahead; the 0 to 2000 ms window allows
        // for the formatted time dropping milliseconds. Until then dequeue returns nothing.
        val wait = utc.parse(dao.getById(id)!!.nextRetryAt!!)!!.time - System.currentTimeMillis()
        assertTrue("$wait", wait in 0..2_000)
        assertTrue(queue.dequeue().isEmpty())
        queue.markFailed(id, "HTTP 500")
        // The third failure marks the task failed for good and keeps the latest error; retryFailed
        // makes it due again at once.
        queue.markFailed(id, "HTTP 503")
        assertEquals(0, queue.getPendingCount())
        assertEquals(listOf("HTTP 503"), queue.getFailedTasks().map { it.lastError })
        queue.retryFailed(id)
        assertEquals(listOf(id), queue.dequeue().map { it.id })

        // Each pair is earlier tries and base delay in seconds: the back-off grows and is capped
        // at 60 even after 40 tries. The bounds allow up to one second under the base, because of
        // the dropped milliseconds, and up to 20% over it; after 3 tries the wait must fall
        // between 7 and 9.6 seconds.
        for ((tries, base) in listOf(0 to 1, 3 to 8, 6 to 60, 40 to 60)) {
            val seconds = (utc.parse(SyncQueueManager.calculateNextRetry(tries))!!.time - System.currentTimeMillis()) / 1000.0
            assertTrue("$tries: $seconds", seconds > base - 1 && seconds <= base * 1.2)
        }
    }

    @Test
    fun finishedCancelledAndStuckTasksAreCleared() = runBlocking {
        queue.enqueueAll(listOf("a", "b", "c", "d", "e"), "update")
        // LiveData updates its value only while it is observed, so an empty observer keeps it
        // active.
        val outstanding = queue.observeOutstandingCount().apply { observeForever {} }
        queue.markDoneByNoteIds(listOf("a"))
        queue.markDoneByNoteId("b")
        // cancel returns how many tasks it cancelled, which leaves d and e pending.
        assertEquals(1, queue.cancelPendingTasksByNoteId("c"))
        assertEquals(2, queue.getPendingCount())
        queue.markAllDone(queue.getPendingTasks().filter { it.noteId == "d" }.map { it.id })
        // With keepRecent 1, only two rows remain in the table, and the outstanding count settles
        // at one, for e.
        queue.cleanupDoneTasks(keepRecent = 1)
        assertEquals(2, app().database().query("SELECT * FROM sync_queue", null).use { it.count })
        waitUntil { outstanding.value == 1 }

        queue.dequeue()
        // Dequeue takes e out of pending; a negative timeout puts the cut-off in the future, so e
        // counts as stuck and returns to pending.
        queue.cleanupZombieTasks(timeoutMs = -60_000)
        assertEquals(listOf("e"), queue.getPendingTasks().map { it.noteId })
        queue.clearAllPending()
        assertEquals(0, queue.getPendingCount())
    }

    @Test
    fun onStartLegacyRetryTimesAndDayOldFailuresArePendingAgain() = runBlocking {
        // Inserts raw rows without going through the manager, all with retryCount 3, so states the
        // manager would not write itself can be set up.
        fun task(noteId: String, status: String, updatedAt: Long = 0L, nextRetryAt: String? = null) = insertRow(
            "sync_queue", "noteId" to noteId, "op" to "update", "priority" to "P0", "retryCount" to 3, "status" to status,
            "createdAt" to 0L, "updatedAt" to updatedAt, "nextRetryAt" to nextRetryAt
        )
        // legacy stores its retry time as an epoch-millisecond string instead of a formatted date,
        // stale failed at epoch 0, and fresh failed just now. Recovery makes legacy and stale due
        // but leaves fresh failed until resetFailedToPending.
        task("legacy", "pending", nextRetryAt = "1700000000000")
        task("stale", "failed")
        task("fresh", "failed", updatedAt = System.currentTimeMillis())
        queue.recoverOnStartup()
        assertEquals(listOf("legacy", "stale"), queue.dequeue().map { it.noteId })
        assertEquals(1, queue.getFailedCount())
        queue.resetFailedToPending()
        assertEquals(listOf("fresh"), queue.dequeue().map { it.noteId })
    }

    @Test
    fun quickInputsUploadGoesThroughTheQueueTable() = runBlocking {
        val block = NoteRepository.createBlock("# 笔记", Date(), Date())
        block.blockId = app().database().blockDao().insert(block)
        val sync = SyncService.get()
        sync.enqueue(block.blockId, "create")
        // With no cloud configured the upload fails, yet row 1, the first row in this test's
        // database, stays pending.
        assertEquals(1, sync.processQueue(maxRetries = 1).failedCount)
        assertEquals("pending", dao.getById(1)!!.status)
        WebDavServer().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address, "u", "p"))
            // Once WebDAV is configured, the retry and a second run upload the note, mark the row
            // done and take the block off the unsynced list.
            queue.retryFailed(1)
            assertTrue(sync.processQueue().isSuccess)
            assertEquals("# 笔记", File(server.dir, "notes/${block.noteId}.md").readText())
        }
        assertEquals("done", dao.getById(1)!!.status)
        assertEquals(0, app().database().blockDao().getUnsynced().size)
    }

    /**
     * Matches the stored retry-time format; the UTC zone makes parsed times comparable with
     * System.currentTimeMillis.
     */
    private val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
}
