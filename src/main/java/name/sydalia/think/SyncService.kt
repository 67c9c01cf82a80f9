/*
 * Pushes notes to the configured cloud store by way of a persistent queue keyed by noteId. enqueue
 * and syncAll add entries to SyncQueueManager, and processQueue drains them on the IO dispatcher:
 * each task is looked up to its block, uploaded with in-place retries, and marked done or failed
 * in the queue. A successful upload writes the text to a temporary cache file, sends it, deletes
 * the file and then records the content's MD5 as the block's ETag. One shared instance serves the
 * whole app through the companion.
 */
package name.sydalia.think

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.XBlock
import name.sydalia.think.sync.queue.SyncQueueManager
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Uploads queued notes to the cloud of the storage settings: each note goes up as "notes/<noteId>.md". The queue
 * is the sync queue table (SyncQueueManager); a note whose upload fails stays there and is tried again after its
 * back-off.
 */
class SyncService private constructor() {

    class Result(val isSuccess: Boolean, val processedCount: Int, val failedCount: Int, val errorMessage: String?)

    /**
     * Reads the holder's current service at call time, so the answer changes after refresh reloads
     * the config.
     */
    fun isConfigured() = CloudServiceHolder.instance.current() != null

    /** Makes the cloud service anew from the saved config. */
    fun refresh() = CloudServiceHolder.instance.reload()

    suspend fun enqueue(blockId: Long, op: String) {
        val block = App.database.blockDao().findById(blockId) ?: return
        // The queue stores noteId, not blockId. If no block has this id, nothing is queued.
        SyncQueueManager.getInstance().enqueue(block.noteId, op, reason = "blockId=$blockId")
    }

    suspend fun processQueue(maxRetries: Int = 3): Result = withContext(Dispatchers.IO) {
        val queue = SyncQueueManager.getInstance()
        // Asks for up to Int.MAX_VALUE tasks, which in practice means no batch limit, so one call
        // handles everything dequeue hands out.
        val tasks = queue.dequeue(Int.MAX_VALUE)
        var failed = 0
        var error: String? = null
        for (task in tasks) {
            val block = App.database.blockDao().findByNoteId(task.noteId)
            // A queued note whose block no longer exists is marked done, so it leaves the queue
            // instead of being retried forever.
            if (block == null) {
                queue.markDone(task.id)
                continue
            }
            // Tries the upload up to maxRetries times back to back, stopping at the first success.
            // Each failure overwrites error, and with maxRetries of 0 the range is empty, so the
            // task is marked failed.
            val done = (1..maxRetries).any { runCatching { upload(block) }.onFailure { error = it.toString() }.isSuccess }
            if (done) {
                queue.markDone(task.id)
            } else {
                failed++
                queue.markFailed(task.id, error.orEmpty())
            }
        }
        // processedCount is every dequeued task, including skipped ones. errorMessage is the last
        // failure text seen in the whole run, even if later tasks succeeded.
        Result(failed == 0, tasks.size, failed, error)
    }

    /** Queues every note not yet in the cloud, then uploads the queue. */
    suspend fun syncAll(): Result {
        // Enqueues every unsynced note under the operation name "update" and then drains the
        // queue, including tasks that were already waiting.
        val notes = App.database.blockDao().getUnsynced()
        SyncQueueManager.getInstance().enqueueAll(notes.map { it.noteId }, "update", reason = "syncAll")
        return processQueue()
    }

    private suspend fun upload(block: XBlock) {
        val service = CloudServiceHolder.instance.current() ?: throw IOException("云存储未配置")
        service.uploadNote(block)
    }

    companion object {
        private val service = SyncService()

        /**
         * get(), the instance property and instance() all return the same single object.
         */
        fun get() = service

        val instance: SyncService
            get() = service

        fun instance() = service
    }
}

/** Puts [block] up as "notes/<noteId>.md", then marks it synced. */
suspend fun CloudService.uploadNote(block: XBlock) {
    // The temporary file is named after the noteId inside the app cache directory, and null
    // content becomes an empty file.
    val file = File(App.instance().cacheDir, "${block.noteId}.md")
    file.writeText(block.content ?: "")
    try {
        upload("notes/${block.noteId}.md", file)
    } finally {
        file.delete()
    }
    markSynced(block)
}

/** Marks [block] as in the cloud: its text's MD5 as ETag, and now as the upload time. */
suspend fun markSynced(block: XBlock) {
    // The ETag is derived from the same text that was uploaded, with null treated as empty, so a
    // null text and an empty text get the same ETag. contentEtag renders each digest byte as two
    // lowercase hex digits, for 32 characters in all.
    App.database.blockDao().markSynced(block.blockId, contentEtag(block.content), System.currentTimeMillis())
}

/** The ETag a note's text is marked with once uploaded: its MD5. */
fun contentEtag(content: String?) =
    MessageDigest.getInstance("MD5").digest((content ?: "").toByteArray()).joinToString("") { "%02x".format(it) }
