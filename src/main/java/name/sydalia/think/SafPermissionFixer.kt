package name.sydalia.think

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/**
 * Mends the notes' files that the app lost access to: a content:// address that no longer opens is looked up by
 * its file name in a folder (SAF document tree) the user picked, and the note points at the file found there.
 */
object SafPermissionFixer {

    class Result(val message: String, val count: Int)

    suspend fun fix(context: Context, treeUri: Uri, progress: (String) -> Unit): Result {
        val files = HashMap<String, Uri>()
        /**
         * When names repeat across subfolders, the first one found is kept.
         */
        DocumentFile.fromTreeUri(context, treeUri)?.let { collect(it, files) }
        val dao = App.database.blockDao()
        val blocks = dao.getAll().filter { it.imageJson?.contains("content://") == true }
        var fixed = 0
        blocks.forEachIndexed { index, block ->
            progress("正在检查 ${index + 1}/${blocks.size}")
            val resources = block.resourceList
            // A resource counts as broken only if opening it and reading one byte fails. A null
            // stream fails through the !!.
            val broken = resources.filter { it.src.startsWith("content://") && !canOpen(context, it.src) }
            // A broken resource with no file of its name stays as it was. fixed counts only the
            // ones relinked.
            broken.forEach { info -> files[fileName(info.src)]?.let { info.src = it.toString(); fixed++ } }
            // The JSON is rewritten whenever anything in the note was broken, whether or not a
            // match was found.
            if (broken.isNotEmpty()) dao.updateImageJson(block.blockId, ResourceJsonConverter.toJson(resources))
        }
        return Result(if (fixed > 0) "已修复 $fixed 个文件的访问" else "没有需要修复的文件", fixed)
    }

    /** The file name in a path or a content:// address (whose last segment may be "primary:folder/a.png"). */
    fun fileName(src: String): String =
        (Uri.parse(src).lastPathSegment ?: src).substringAfterLast('/').substringAfterLast(':')

    private fun canOpen(context: Context, src: String) =
        runCatching { context.contentResolver.openInputStream(Uri.parse(src))!!.use { it.read() } }.isSuccess

    private fun collect(dir: DocumentFile, files: MutableMap<String, Uri>) {
        for (file in dir.listFiles()) {
            if (file.isDirectory) collect(file, files) else file.name?.let { files.putIfAbsent(it, file.uri) }
        }
    }
}
