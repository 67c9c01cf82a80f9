/*
 * Reads and writes the app's local files. Text is read whole as bytes and decoded by FileWalker,
 * which tries strict UTF-8 and falls back to GB18030. A picked import is copied from its stream
 * into a temp file that BackupFile then wraps. Deletion is recursive, so a folder goes with
 * everything in it.
 */
package name.sydalia.think

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.text.format.Formatter
import java.io.File
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

object FileUtils {
    /** The text of a file, as [FileWalker.decode] reads it. */
    fun readText(file: File): String = FileWalker.decode(FileWalker.parse(file))

    fun readText(activity: Activity?, file: BackupFile): String? = readText(file.file)

    /** Deletes a file, or a folder with everything in it. */
    fun deleteFile(file: File) = file.deleteRecursively()

    fun deleteDirectory(dir: File) = dir.deleteRecursively()

    /** Empties the app's picture folder, where shared and cropped pictures wait. */
    fun cleanPictureCache(context: Context) =
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)?.listFiles()?.forEach { it.deleteRecursively() }

    /** The size of the file at [path] as a user reads it, such as "2.0 kB". */
    fun getFileSize(path: String): String = Formatter.formatFileSize(App.instance(), File(path).length())
}

object StreamUtils {
    /**
     * Both the input and the file's stream are closed whether the copy ends or fails; an existing
     * file is overwritten.
     */
    fun copy(input: InputStream, file: File) = input.use { stream -> file.outputStream().use { stream.copyTo(it) } }
}

object FileWalker {
    fun parse(file: File): ByteArray = file.readBytes()

    /** Text files are read as UTF-8 (without its mark), or else as GB18030, as older Chinese editors save them. */
    fun decode(bytes: ByteArray): String {
        val text = try {
            // REPORT makes invalid UTF-8 throw instead of being replaced, so GB18030 bytes reach
            // the fallback rather than turning into replacement characters.
            Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString()
        } catch (e: CharacterCodingException) {
            String(bytes, Charset.forName("GB18030"))
        }
        // A UTF-8 byte order mark decodes to U+FEFF at the very start; dropping it keeps it out of
        // the note text.
        return text.removePrefix("\uFEFF")
    }
}

/** A picked backup or import file, copied into a temporary file of [dir] (the system's temp folder if null). */
class BackupFile(val file: File) {

    /**
     * The stream is copied in full and closed before the object exists; nothing here deletes the
     * temp file afterwards.
     */
    constructor(dir: File?, stream: InputStream) : this(File.createTempFile("import", "", dir).also { StreamUtils.copy(stream, it) })

    companion object {
        fun from(file: File) = BackupFile(file)
    }
}

typealias TempFile = BackupFile

/** A timestamp-note file, read for the import form. */
class ImportRecord {
    fun parse(path: String): String = FileUtils.readText(File(path))
}
