package name.sydalia.think

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.XBlock
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Uploads queued notes to the cloud: for WebDAV each note is PUT as "<noteId>.md" under the
 * configured address. A note whose upload fails stays queued for the next run.
 */
class SyncService private constructor() {

    class Result(val isSuccess: Boolean, val processedCount: Int, val failedCount: Int, val errorMessage: String?)

    private val queue = mutableListOf<Pair<Long, String>>()
    private val settings get() = AppSettings.cloudSettings

    fun isConfigured() = settings.cloudType == "webdav" && settings.cloudUrl.isNotBlank()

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

    private fun upload(block: XBlock) {
        val url = URL("${settings.cloudUrl.trimEnd('/')}/${block.noteId}.md")
        val conn = url.openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "PUT"
            conn.doOutput = true
            conn.outputStream.use { it.write((block.content ?: "").toByteArray()) }
            if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        } finally {
            conn.disconnect()
        }
    }

    companion object {
        private val service = SyncService()

        fun get() = service
    }
}
