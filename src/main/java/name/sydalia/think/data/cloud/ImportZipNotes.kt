/*
 * Saves extracted text files as notes. In each pair, the file's decoded contents start the note
 * and the string is added after them on a new line. The note is dated by the file's modified time,
 * enabled, and tagged from the file name when the fragment was opened from the file picker. On
 * success home is told to refresh by broadcast and callback runs; on any exception the error is
 * logged, a failure toast shows and finishImport runs without callback.
 */
package name.sydalia.think.data.cloud

import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.FileWalker
import name.sydalia.think.Logger
import name.sydalia.think.NoteItem
import name.sydalia.think.NoteRepository
import name.sydalia.think.ToastUtils

internal suspend fun importZipNotes(
    fileList: List<Pair<File, String>>,
    fragment: ImportNoteActivity.SettingFragment,
    callback: () -> Unit
) {
    try {
        // Every file is read and decoded before any note is saved. A read failure therefore saves
        // nothing, but a failure while saving keeps the notes already saved.
        fileList.map {
            // For a pair (a.txt, "#x") the note text is the decoded text of a.txt, a newline, then
            // #x.
            val text = fragment.decodeText(
                FileWalker.parse(it.first),
            ) + "\n" + it.second
            val builder = NoteItem.Builder(text)
            builder.setTime(Date(it.first.lastModified()))
            builder.setEnabled(true)
            if (fragment.isFromFilePicker) {
                // tag is the file name up to its first dot
                builder.setTag(it.first.name.split(".").first())
            }
            builder
        }.forEach {
            NoteRepository.save(it, false)
        }
        Logger.forTag(fragment.getLogTag()).info("[IMPORT_ZIP] 入库完成: ${fileList.size} 篇")
        // The broadcast and callback are posted to the main thread, because this suspend function
        // may run elsewhere.
        GlobalScope.launch(Dispatchers.Main) {
            ActionBroadcaster.send("name.sydalia.action.refreshHome")
            callback()
        }
    } catch (e: Exception) {
        Logger.forTag(fragment.getLogTag()).error(e, "[IMPORT_ZIP] 入库失败")
        Logger.log("[IMPORT_ZIP] 压缩包笔记入库失败: ${e.message}")
        GlobalScope.launch(Dispatchers.Main) {
            ToastUtils.show("导入失败：文件读取异常")
            fragment.finishImport()
        }
    }
}
