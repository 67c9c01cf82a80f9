/*
 * Gathers the URIs a document picker returned into fileList, then starts the URI import with them
 * on the main thread, passing an ImportDoneCallback for the fragment. The list is only appended
 * to, never cleared, so any URIs it already held are passed along with the new ones.
 */
package name.sydalia.think.data.cloud

import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class TextFilesImportAction(
  private val data: Intent,
  private val fileList: MutableList<Uri>,
  private val settingFragment: ImportNoteActivity.SettingFragment
) {

  fun invoke() {
    // Multi-select picks arrive in clipData and a single pick only in data, so exactly one of the
    // two is read.
    data.clipData?.run {
      for (index in 0 until itemCount) {
        val uri = getItemAt(index).uri
        fileList.add(uri)
      }
    } ?: run {
      val uri = data.data
      // A null URI adds nothing, but the import below still launches with whatever fileList holds.
      if (uri != null) {
        fileList.add(uri)
      }
    }
    GlobalScope.launch(Dispatchers.Main) {
      settingFragment.runUriImport(
        fileList,
        ImportDoneCallback(settingFragment)
      )
    }
  }
}
