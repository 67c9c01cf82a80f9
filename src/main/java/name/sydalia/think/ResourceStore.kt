/*
 * Converts a note's resource list to and from JSON with Gson, looks for a lost resource in the
 * app's images folder, and deletes files or folders.
 */
package name.sydalia.think

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import name.sydalia.think.entity.XResourceInfo
import java.io.File

/** A note's resources as the JSON list kept in XBlock.imageJson. */
object ResourceJsonConverter {
    private val gson = Gson()

    fun toJson(resources: List<XResourceInfo>): String = gson.toJson(resources)

    /**
     * Null, empty or blank JSON yields an empty list without calling Gson.
     */
    fun fromJson(json: String?): List<XResourceInfo> =
        if (json.isNullOrBlank()) emptyList()
        else gson.fromJson(json, object : TypeToken<List<XResourceInfo>>() {}.type)
}

/** Finds a copy of a resource that went missing, and logs the ones that stay missing. */
object BrokenImageReporter {

    fun report(type: String, filename: String, reason: String) = Logger.error(type, "$filename: $reason")

    /** A copy of the file by the same name in the app's own images folder, where imported files go. */
    fun find(path: String): String? {
        // The name is the part after the last slash. A path that ends in a slash gives a blank
        // name and so no result.
        val name = path.substringAfterLast('/').takeIf { it.isNotBlank() } ?: return null
        // A file at the very same path is not a copy, so it is rejected.
        return File(File(App.instance().filesDir, "images"), name).takeIf { it.isFile && it.path != path }?.path
    }
}

object FileDeleter {
    /**
     * Returns false when nothing exists at path. A directory is removed together with its
     * contents.
     */
    fun deleteFileOrDirectory(path: String): Boolean = File(path).let { it.exists() && it.deleteRecursively() }
}
