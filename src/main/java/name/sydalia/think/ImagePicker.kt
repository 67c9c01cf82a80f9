/*
 * Opens the system's content picker for images and turns its result into Res items. A file URI is
 * kept as a path in src; any other URI goes in pathUri for saveToInnerFile to copy into the app's
 * private files. The activity must pass its onActivityResult arguments to handleResult, which
 * ignores other request codes.
 */
package name.sydalia.think

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.io.File

/** Picks images with the system's picker and copies them into the app's storage. */
class ImagePicker(private val activity: Activity) {

    /** A picked image: a content address to copy, or already a file path in [src]. */
    class Res(val resourceType: String, val pathUri: Uri?, var src: String)

    fun openPicker(single: Boolean) {
        /**
         * Multiple selection is asked for only when single is false; the picker may still return
         * one image.
         */
        val intent = Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, !single)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    /** The images of the picker's result, or null when the result is not the picker's or was cancelled. */
    fun handleResult(requestCode: Int, resultCode: Int, data: Intent?): List<Res>? {
        if (requestCode != REQUEST_CODE || resultCode != Activity.RESULT_OK || data == null) return null
        val clips = data.clipData
        // Several picks come in clipData, a single pick in data; with neither, the list is empty.
        val uris = if (clips != null) (0 until clips.itemCount).map { clips.getItemAt(it).uri } else listOfNotNull(data.data)
        return uris.map { if (it.scheme == "file") Res(TYPE_IMAGE, null, it.path.orEmpty()) else Res(TYPE_IMAGE, it, "") }
    }

    /** Copies the content into the app's storage under a folder of its type; null when it cannot be read. */
    fun saveToInnerFile(context: Context, uri: Uri, type: String): String? {
        val input = context.contentResolver.openInputStream(uri) ?: return null
        // Named by the current time in milliseconds with a .jpg ending, whatever the image's
        // format.
        val file = File(File(context.filesDir, type).apply { mkdirs() }, "${System.currentTimeMillis()}.jpg")
        input.use { source -> file.outputStream().use { source.copyTo(it) } }
        return file.path
    }

    private companion object {
        const val REQUEST_CODE = 0x1a7
        const val TYPE_IMAGE = "images"
    }
}
