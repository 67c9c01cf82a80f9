/*
 * A WorkManager job that walks every note's resources, copies each local file kept outside
 * files/images into that folder, and rewrites the note's resource JSON to the new paths.
 * Unreadable files are looked up through BrokenImageReporter.find. The counts of moved, fixed and
 * failed files go into the success data. Any exception stops the walk and reports failure, and
 * notes already updated stay updated.
 */
package name.sydalia.think.sync.storage

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import name.sydalia.think.App
import name.sydalia.think.BrokenImageReporter
import name.sydalia.think.MigrationResult
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.SafPermissionFixer
import java.io.File
import java.io.InputStream

/**
 * Moves the notes' local files into the app's own storage (files/images): a file kept elsewhere (a SAF folder,
 * the external storage) is copied there and the note points at the copy. A file that can no longer be read is
 * mended when a copy of the same name is already there. Its output is a [MigrationResult].
 */
class StorageMigrationWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = try {
        val target = File(applicationContext.filesDir, "images").apply { mkdirs() }
        val dao = App.database.blockDao()
        var moved = 0
        var fixed = 0
        var failed = 0
        for (block in dao.getAll()) {
            val resources = block.resourceList
            var changed = false
            for (info in resources) {
                val src = info.getAbsoluteLocalPath()
                // Skips blank paths, anything starting with "http", and files directly in the
                // target folder. Files in its subfolders are not skipped.
                if (src.isBlank() || src.startsWith("http") || File(src).parentFile == target) continue
                // An open failure becomes null and takes the find path. An error while copying
                // still escapes to the catch at the end.
                val input = runCatching { open(src) }.getOrNull()
                val found = if (input == null) BrokenImageReporter.find(src) else {
                    // An existing file of the same name in the target is overwritten.
                    val copy = File(target, SafPermissionFixer.fileName(src))
                    input.use { copy.outputStream().use { out -> it.copyTo(out) } }
                    copy.path
                }
                when {
                    // Example: in a note with one readable, one found and one lost file, the
                    // counts rise by 1 each, and the JSON is written once with two new paths.
                    input != null -> moved++
                    found != null -> fixed++
                    else -> failed++
                }
                if (found != null) {
                    info.src = found
                    changed = true
                }
            }
            // The resources list was changed in place, and it is written only when some path
            // changed.
            if (changed) dao.updateImageJson(block.blockId, ResourceJsonConverter.toJson(resources))
        }
        Result.success(MigrationResult(true, "已迁移 $moved 个文件，修复 $fixed 个，失败 $failed 个").toData())
    } catch (e: Exception) {
        Result.failure(MigrationResult.failure(e.message ?: e.toString()).toData())
    }

    /**
     * A null from openInputStream throws at !!, and the caller turns that into a null input.
     */
    private fun open(src: String): InputStream =
        if (src.startsWith("content://")) applicationContext.contentResolver.openInputStream(Uri.parse(src))!!
        else File(src).inputStream()
}
