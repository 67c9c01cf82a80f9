/*
 * Plays the system document picker's part in tests. The companion builders write a plain or zipped
 * file into the cache, uri() turns a file into a content address served by this provider, and
 * pick() hands those addresses back as the result of the last picker the activity launched. The
 * provider answers only queries, returning the file's name or last-modified time for each
 * requested column. The file bytes come from an input-stream supplier registered on the shadow
 * content resolver. Build the file before picking, because pick() reads the started-for-result
 * request the screen has already made.
 */
package name.sydalia.think.data

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.DocumentsContract.Document
import name.sydalia.think.app
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Tells a picked file's name and date as the system picker's documents do; its content is the file's. */
class PickedFiles : ContentProvider() {
    override fun onCreate() = true

    /**
     * The URI path is the file's own path, because uri() appends file.path to the authority, so
     * this maps back to the same file.
     */
    private fun file(uri: Uri) = File(uri.path!!)

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
        MatrixCursor(projection).apply {
            // Builds one row whose cells follow the requested projection. COLUMN_LAST_MODIFIED
            // gets the file's time in milliseconds and every other column gets its name. For
            // example, asking for a name column and last-modified on a default file yields
            // "plan.txt" and 1700000000000. The projection must not be null.
            addRow(projection!!.map { if (it == Document.COLUMN_LAST_MODIFIED) file(uri).lastModified() else file(uri).name })
        }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    companion object {
        /** A file of [text], last changed at [modified]. */
        fun file(name: String, text: String, modified: Long = 1_700_000_000_000): File =
            File(app().cacheDir, "picked/$name").apply {
                // Creates the picked folder on first use, since writing into cacheDir/picked needs
                // it.
                parentFile!!.mkdirs()
                writeText(text)
                // Set after writing, because writeText changes the time itself.
                setLastModified(modified)
            }

        /** A zip of the given entries (path to text), each dated [modified]. */
        fun zip(vararg entries: Pair<String, String>, modified: Long = 1_700_000_000_000): File =
            File(app().cacheDir, "picked/notes.zip").apply {
                parentFile!!.mkdirs()
                ZipOutputStream(outputStream()).use { zip ->
                    entries.forEach { (path, text) ->
                        zip.putNextEntry(ZipEntry(path).apply { time = modified })
                        zip.write(text.toByteArray())
                    }
                }
            }

        fun uri(file: File): Uri {
            // Registers the provider under the "picked" authority on every call; the resolver must
            // know it before a screen queries the URI.
            Robolectric.setupContentProvider(PickedFiles::class.java, "picked")
            return Uri.parse("content://picked" + file.path).also {
                // Opening the URI yields a fresh stream of the file. A later registration for the
                // same URI takes this one's place, as the slow-file test does.
                shadowOf(app().contentResolver).registerInputStreamSupplier(it) { file.inputStream() }
            }
        }

        /** Answers the picker the screen opened last with [files]; several come as clip data. */
        fun Activity.pick(vararg files: File) {
            // Takes the picker request the activity started last, so pick must follow the click
            // that opened the picker.
            val request = shadowOf(this).nextStartedActivityForResult
            // The first file also goes in the data field, so a single-file reader finds it there.
            val data = Intent().setData(uri(files[0]))
            if (files.size > 1) {
                // With several files, the clip data repeats the first and then adds the rest in
                // order, as a multi-select picker does.
                data.clipData = ClipData.newRawUri(null, uri(files[0])).apply { files.drop(1).forEach { addItem(ClipData.Item(uri(it))) } }
            }
            shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, data)
        }
    }
}
