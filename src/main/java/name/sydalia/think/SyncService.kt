package name.sydalia.think

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.XBlock
import java.io.File
import java.io.IOException

/**
 * Uploads queued notes to the cloud of the storage settings: each note goes up as "notes/<noteId>.md". A note
 * whose upload fails stays queued for the next run.
 */
class SyncService private constructor() {

    class Result(val isSuccess: Boolean, val processedCount: Int, val failedCount: Int, val errorMessage: String?)

    private val queue = mutableListOf<Pair<Long, String>>()
    fun isConfigured() = CloudServiceHolder.instance.current() != null

    /** Makes the cloud service anew from the saved config. */
    fun refresh() = CloudServiceHolder.instance.reload()

    fun enqueue(blockId: Long, op: String) {
        synchronized(queue) { queue += blockId to op }
    }

    suspend fun processQueue(maxRetries: Int = 3): Result = withContext(Dispatchers.IO) {
        val tasks = synchronized(queue) { queue.toList().also { queue.clear() } }
        var failed = 0
        var error: String? = null
        for (task in tasks) {
            val block = App.database.blockDao().findById(task.first) ?: continue
            val done = (1..maxRetries).any { runCatching { upload(block) }.onFailure { error = it.toString() }.isSuccess }
            if (!done) {
                failed++
                enqueue(task.first, task.second)
            }
        }
        Result(failed == 0, tasks.size, failed, error)
    }

    private suspend fun upload(block: XBlock) {
        val service = CloudServiceHolder.instance.current() ?: throw IOException("云存储未配置")
        val file = File(App.instance().cacheDir, "${block.noteId}.md")
        file.writeText(block.content ?: "")
        try {
            service.upload("notes/${block.noteId}.md", file)
        } finally {
            file.delete()
        }
    }

    companion object {
        private val service = SyncService()

        fun get() = service

        fun instance() = service
    }
}
