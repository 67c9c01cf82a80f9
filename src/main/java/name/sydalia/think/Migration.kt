/*
 * Moves the notes that are not yet synced to a cloud service and reports the outcome.
 * CloudMigrator reads the unsynced notes from the block DAO and uploads them either one call per
 * note or in zip batches. It calls onProgress before each step and once more at the end with an
 * empty file name. MigrationResult carries the counts back and can be written to and read from
 * WorkManager Data. In batch mode the zips and the staging folder stay on disk until cleanup is
 * called.
 */
package name.sydalia.think

import androidx.work.Data
import androidx.work.workDataOf
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import name.sydalia.think.entity.XBlock
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The clouds the notes can be moved to. */
enum class CloudType { S3, WebDAV }

/** How the notes go up: one file each, or packed into zip files of [CloudMigrator.BATCH_SIZE] notes. */
enum class UploadMode { SINGLE_FILE, ZIP_BATCH }

/** How far an upload is: notes done of all, and the file going up now. */
class MigrationProgress(val uploaded: Int, val total: Int, val currentFile: String)

/**
 * The result of a move: of the notes to the cloud (uploaded and failed counts), or of the storage migration
 * worker, whose output data it is read from.
 */
class MigrationResult(
    val success: Boolean,
    val message: String,
    val uploaded: Int = 0,
    val failed: Int = 0,
    val error: String? = null
) {
    /**
     * Only success, message and error are written. A result read back through from therefore has
     * uploaded and failed at zero.
     */
    fun toData(): Data = workDataOf(KEY_SUCCESS to success, KEY_MESSAGE to message, KEY_ERROR to error)

    companion object {
        private const val KEY_SUCCESS = "success"
        private const val KEY_MESSAGE = "message"
        private const val KEY_ERROR = "error"

        // The error text also serves as the message.
        fun failure(error: String) = MigrationResult(false, error, error = error)

        /** The result in a worker's output data, or null when the data holds none. */
        fun from(data: Data): MigrationResult? = if (!data.keyValueMap.containsKey(KEY_SUCCESS)) null else
            MigrationResult(data.getBoolean(KEY_SUCCESS, false), data.getString(KEY_MESSAGE).orEmpty(), error = data.getString(KEY_ERROR))
    }
}

/**
 * Uploads the notes that have not gone up to the cloud yet (those without a remote mark), each as its own
 * "notes/<noteId>.md" or packed by [BATCH_SIZE] into "notes/backup-batch-<time>-<n>.zip". A note that went up is
 * marked synced; one that failed stays unsynced for the next run.
 */
class CloudMigrator private constructor() {

    /**
     * A getter, so the path is rebuilt from the app's cache dir on each use. pack wipes and
     * refills this one shared folder for every batch.
     */
    private val batchDir get() = File(App.instance().cacheDir, "zip_batch")
    /**
     * The zip files made since the last cleanup. The single shared instance keeps them from one
     * run to the next until cleanup clears them.
     */
    private val zips = mutableListOf<File>()

    /**
     * A failing note is logged, counted and skipped, so it does not stop the run. Cancellation is
     * checked before each note outside the try, so it ends the loop by throwing instead of being
     * counted as a failure.
     */
    suspend fun migrateBySingleFile(cloudService: CloudService, onProgress: (MigrationProgress) -> Unit): MigrationResult {
        val notes = App.database.blockDao().getUnsynced()
        var uploaded = 0
        var failed = 0
        for (note in notes) {
            currentCoroutineContext().ensureActive()
            // uploaded counts only successful notes so far, so the shown count leaves out failures
            // and the note going up now.
            onProgress(MigrationProgress(uploaded, notes.size, note.title ?: note.noteId))
            try {
                cloudService.uploadNote(note)
                uploaded++
            } catch (e: Exception) {
                Logger.tag(TAG).error("上传失败: noteId=${note.noteId}, ${e.message}")
                failed++
            }
        }
        onProgress(MigrationProgress(uploaded, notes.size, ""))
        return result(uploaded, failed)
    }

    suspend fun migrateByZipBatch(cloudService: CloudService, onProgress: (MigrationProgress) -> Unit): MigrationResult {
        val notes = App.database.blockDao().getUnsynced()
        // Every run uses one timestamp, so its zips differ only by the 1-based batch number.
        // Example: 250 notes give zips -1, -2 and -3 holding 100, 100 and 50 notes.
        val stamp = System.currentTimeMillis()
        var uploaded = 0
        var failed = 0
        notes.chunked(BATCH_SIZE).forEachIndexed { index, batch ->
            currentCoroutineContext().ensureActive()
            // The zip sits in the cache dir itself, beside the staging folder and not inside it,
            // so the folder listing in pack never picks up a zip.
            val zip = File(App.instance().cacheDir, "backup-batch-$stamp-${index + 1}.zip")
            onProgress(MigrationProgress(uploaded, notes.size, zip.name))
            try {
                pack(batch, zip)
                cloudService.upload("notes/${zip.name}", zip)
                // Notes are marked only after the whole zip has gone up. An error in pack or in
                // upload counts the entire batch as failed.
                batch.forEach { markSynced(it) }
                uploaded += batch.size
            } catch (e: Exception) {
                Logger.tag(TAG).error("批量上传失败: ${zip.name}, ${e.message}")
                failed += batch.size
            }
        }
        onProgress(MigrationProgress(uploaded, notes.size, ""))
        return result(uploaded, failed)
    }

    /** Writes each note as "<noteId>.md" into the staging folder, then zips the folder into [zip]. */
    private fun pack(batch: List<XBlock>, zip: File) {
        // Emptied first, so the zip holds only this batch's notes.
        batchDir.deleteRecursively()
        batchDir.mkdirs()
        // A note with null content is written as an empty file.
        batch.forEach { File(batchDir, "${it.noteId}.md").writeText(it.content ?: "") }
        // Recorded before zipping, so cleanup also deletes a zip that was only partly written.
        zips += zip
        ZipOutputStream(zip.outputStream()).use { out ->
            batchDir.listFiles()?.forEach { file ->
                out.putNextEntry(ZipEntry(file.name))
                file.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
    }

    /**
     * The run succeeds only when nothing failed. No unsynced notes at all gives success with both
     * counts at 0.
     */
    private fun result(uploaded: Int, failed: Int) =
        MigrationResult(failed == 0, "上传 $uploaded 条，失败 $failed 条", uploaded, failed)

    /** Deletes the staging folder and the zip files of the last run. */
    fun cleanup() {
        batchDir.deleteRecursively()
        zips.forEach { it.delete() }
        zips.clear()
    }

    companion object {
        private const val TAG = "CloudMigrator"
        /**
         * Notes per zip; chunked puts the remainder in the last batch.
         */
        const val BATCH_SIZE = 100
        /**
         * One shared instance, so every caller shares the zips list and the staging folder.
         */
        private val instance = CloudMigrator()

        fun getInstance() = instance
    }
}
