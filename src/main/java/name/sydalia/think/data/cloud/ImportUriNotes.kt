/*
 * Imports picked documents as notes. Each URI's text becomes a NoteItem.Builder dated by the
 * document's last-modified time. When the fragment was opened from the file picker, the builder is
 * also tagged from the file name. Only after every builder exists are they saved through
 * NoteRepository, one by one. On success the app is refreshed and callback runs on the main
 * thread; on any exception the error is logged, a failure toast shows, finishImport runs instead,
 * and callback is not called.
 */
package name.sydalia.think.data.cloud

import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.AppServices
import name.sydalia.think.Logger
import name.sydalia.think.NoteItem
import name.sydalia.think.NoteRepository
import name.sydalia.think.ToastUtils

internal suspend fun importUriNotes(
    fileList: List<Uri>,
    fragment: ImportNoteActivity.SettingFragment,
    callback: () -> Unit
) {
    try {
        // Every URI is read before any note is saved, so a read failure saves nothing.
        fileList.map {
            // A null read is taken as empty text, so such a document still becomes a note with no
            // content.
            val text = fragment.readUriText(
                fragment.requireActivity().contentResolver,
                it,
            ).orEmpty()
            val documentFile = DocumentFile.fromSingleUri(fragment.requireContext(), it)
            // fall back to now when the document can't be resolved
            val time = documentFile?.lastModified() ?: System.currentTimeMillis()
            val builder = NoteItem.Builder(text)
            builder.setTime(Date(time))
            if (fragment.isFromFilePicker) {
                // The tag is null when the document can't be resolved. Otherwise it is the name up
                // to the first dot, so "idea.v2.md" gives "idea".
                builder.setTag(documentFile?.name?.split(".")?.first())
            }
            builder
        }.forEach {
            NoteRepository.save(it, false)
        }
        Logger.forTag(fragment.getLogTag()).info("[IMPORT_FILE] 入库完成: ${fileList.size} 篇")
        // The refresh and callback run on the main thread.
        GlobalScope.launch(Dispatchers.Main) {
            AppServices.refresh()
            callback()
        }
    } catch (e: Exception) {
        Logger.forTag(fragment.getLogTag()).error(e, "[IMPORT_FILE] 手机文件导入失败")
        Logger.log("[IMPORT_FILE] 手机文件导入失败: ${e.message}")
        GlobalScope.launch(Dispatchers.Main) {
            ToastUtils.show("导入失败：文件读取异常")
            fragment.finishImport()
        }
    }
}
