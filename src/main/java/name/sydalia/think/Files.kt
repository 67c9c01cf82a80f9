/*
 * Locates the app's storage and moves files in and out of it. StorageManager is one shared
 * instance that takes the data folder from the app context and the backup folder from a saved
 * preference. FilePicker opens the system's document picker, whose answer goes back to the calling
 * activity. FileHelper and ZipUtils copy picked content or a zip's entries into local files, and
 * FileOpener hands a local file to other apps through the package's ".fileprovider" authority with
 * read access granted.
 */
package name.sydalia.think

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.util.zip.ZipFile

/**
 * Where the app keeps its files on the device: the data folder (the notes' files, and the packs in its Export
 * folder) and the folder of the local backups.
 */
class StorageManager private constructor() {

    /**
     * The app's private internal files folder, taken from the application so no activity is
     * needed.
     */
    fun dataDir(): String = App.instance().filesDir.path

    /** The folder the user chose for the local backups, else the Backup folder in the data folder. */
    fun backupDir(): String? = appPrefs().getString(KEY_BACKUP_DIR, null) ?: File(dataDir(), "Backup").path

    fun getBackupDirectory() = backupDir()

    /**
     * Storing null removes the choice, so backupDir falls back to the Backup folder; apply writes
     * to disk in the background.
     */
    fun setBackupDir(path: String?) = appPrefs().edit().putString(KEY_BACKUP_DIR, path).apply()

    companion object {
        const val KEY_BACKUP_DIR = "keyLocalBackupPath"
        // Built once with the companion, so every caller shares this instance and its preference.
        private val instance = StorageManager()

        fun getInstance() = instance
    }
}

typealias BackupHelper = StorageManager

/** Asks the system's document picker for a file or a folder; the answer comes to the activity's onActivityResult. */
object FilePicker {
    /**
     * With a null activity nothing is launched and the call returns null; the same holds for every
     * launcher below.
     */
    fun selectDirectory(activity: Activity?, requestCode: Int) =
        activity?.startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode)

    fun openFileIntent(type: String = "*/*"): Intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(type)

    fun open(activity: Activity?, requestCode: Int) = activity?.startActivityForResult(openFileIntent(), requestCode)

    fun selectTextFile(activity: Activity?, requestCode: Int) = open(activity, requestCode)

    fun openDocumentTree(activity: Activity?, requestCode: Int) = selectDirectory(activity, requestCode)

    fun selectFile(activity: Activity?, requestCode: Int) = open(activity, requestCode)

    fun pickFile(activity: Activity?, requestCode: Int) = open(activity, requestCode)

    fun selectZipFile(activity: Activity?, requestCode: Int) =
        activity?.startActivityForResult(openFileIntent("application/zip"), requestCode)

    /** Text files, several at once. */
    fun selectTextFiles(activity: Activity?, requestCode: Int) =
        activity?.startActivityForResult(openFileIntent("text/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), requestCode)
}

object FileHelper {
    fun copyUriToFile(uri: Uri?, file: File) {
        // Both the URI and the stream it opens must be non-null, or the !! throws; the target file
        // is overwritten.
        App.instance().contentResolver.openInputStream(uri!!)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    }
}

object ZipUtils {
    /** Unpacks the zip into [destDir], keeping its folders and the files' dates. */
    fun unzip(zipPath: String, destDir: String) = ZipFile(zipPath).use { zip ->
        for (entry in zip.entries()) {
            // Folder entries are skipped; each file's parent folders are made on demand instead,
            // so folders holding no files are not recreated.
            if (entry.isDirectory) continue
            val target = File(destDir, entry.name)
            target.parentFile?.mkdirs()
            zip.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            // Set only after writing, since the write itself updates the modification time.
            target.setLastModified(entry.time)
        }
    }
}

/** Hands a file of the app to another app, through the app's FileProvider. */
object FileOpener {
    /**
     * The authority must match a provider the app declares and the path must lie in one of its
     * shared folders, or getUriForFile throws.
     */
    private fun uri(context: Context, path: String) =
        FileProvider.getUriForFile(context, context.packageName + ".fileprovider", File(path))

    fun openFile(context: Context, path: String, mimeType: String = "*/*") =
        start(context, Intent(Intent.ACTION_VIEW).setDataAndType(uri(context, path), mimeType))

    fun sendFile(context: Context, path: String, mimeType: String = "*/*") = sendUri(context, uri(context, path), mimeType)

    fun sendUri(context: Context, uri: Uri, mimeType: String = "*/*") =
        start(context, Intent(Intent.ACTION_SEND).setType(mimeType).putExtra(Intent.EXTRA_STREAM, uri))

    /**
     * The read grant lets the receiving app open the content URI; the chooser gets no title.
     */
    private fun start(context: Context, intent: Intent) =
        context.startActivity(Intent.createChooser(intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), null))
}
