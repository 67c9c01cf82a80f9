/*
 * Prepares a picked zip for note import. unzip copies the archive to a fixed cache path and
 * unpacks it into a fixed cache folder that is emptied first, so no file of an earlier import
 * stays behind. collectImportFiles walks a folder depth first, skipping ignored folders, and pairs
 * each text file with a tag built from the folders above it.
 */
package name.sydalia.think.data.cloud

import android.content.Context
import android.net.Uri
import name.sydalia.think.FileHelper
import name.sydalia.think.ZipUtils
import java.io.File

/** A zip of text notes: unpacked into the cache, its text files listed with the tag of their folder. */
internal object ZipNoteFiles {

    /** Copies the zip into the cache and unpacks it; gives the copy and the folder it was unpacked into. */
    fun unzip(context: Context, uri: Uri): Pair<File, File> {
        // The copy always has the same name, so each import overwrites the previous copy.
        val zipFile = File(File(context.cacheDir, "zipImport").apply { mkdirs() }, "import.zip")
        FileHelper.copyUriToFile(uri, zipFile)
        val dir = File(context.cacheDir, "zipImportFiles").apply { deleteRecursively() }
        ZipUtils.unzip(zipFile.path, dir.path)
        return zipFile to dir
    }

    // Recursively walks the folder and pairs every text file with a tag built from its path.
    fun collectImportFiles(
      parentFile: File,
      summaryText: String,
      outFileMapping: MutableList<Pair<File, String>>
    ) {
      parentFile.listFiles()?.forEach {
        // The path grows by one File.separator segment per level, so nested folders yield a longer
        // path for their files.
        val parentCategoryPath = summaryText + File.separator + it.name
        if (it.isFile && isTextFile(it)) {
          // With summaryText "" and a file at notes/my work/a.txt, the path "/notes/my work/a.txt"
          // becomes "#notes#mywork#a.txt": spaces are dropped and each '/' becomes '#'.
          val summary = parentCategoryPath.replace(" ", "").replace("/", "#")
          try {
            val index = summary.lastIndexOf("#")
            // The tag is everything before the last '#', so the example gives "#notes#mywork". A
            // file at the top of a walk started with summaryText "" gets an empty tag.
            val tag = summary.substring(0, index)
            outFileMapping.add(Pair(it, tag))
          } catch (e: Exception) {

          }
        } else if (it.isDirectory && !isIgnoredFile(it)) {
          // Recursion depth equals folder depth inside the extracted archive.
          collectImportFiles(it, parentCategoryPath, outFileMapping)
        }
      }
    }

    // Skips system and version-control folders found inside archives.
    private fun isIgnoredFile(it: File):Boolean{
      // Matching is by substring of the whole path, so a directory whose path contains any of
      // these words at any level is skipped with everything under it.
      return listOf("__MACOSX","svn","git","_MACOSX","DS_Store","Thumbs").any { keyword -> it.path.contains(keyword) }
    }

    private fun isTextFile(it: File): Boolean {
      // Substring match on the lower-cased extension, so an extension that merely contains one of
      // these, such as "mdx", also counts as text.
      return listOf("txt", "text", "md", "markdown", "log").any { ext ->
        it.extension
            .toLowerCase()
            .contains(ext)
      }
    }
}
