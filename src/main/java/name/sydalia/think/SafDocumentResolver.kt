/*
 * Resolves the user-picked SAF folder and checks that its persisted permission is still held.
 */
package name.sydalia.think

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile

/** The folder (SAF document tree) the user picked for the notes' files on external storage. */
object SafDocumentResolver {

    /** Whether the app still holds read and write access to the picked folder. */
    fun hasPermission(config: CloudConfig): Boolean {
        val uri = config.safFolderUri ?: return false
        return App.instance().contentResolver.persistedUriPermissions.any {
            // Both read and write must be held on an exact match of the URI string. A folder with
            // read access only counts as lost.
            it.uri.toString() == uri && it.isReadPermission && it.isWritePermission
        }
    }

    fun getRoot(context: Context, config: CloudConfig, folder: String?): DocumentFile? =
        (folder ?: config.safFolderUri)?.let { DocumentFile.fromTreeUri(context, Uri.parse(it)) }

    /**
     * A file of that name that is not a directory also gives null.
     */
    fun findDir(root: DocumentFile?, name: String): DocumentFile? = root?.findFile(name)?.takeIf { it.isDirectory }
}
