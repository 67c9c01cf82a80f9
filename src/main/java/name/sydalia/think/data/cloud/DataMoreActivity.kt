package name.sydalia.think.data.cloud

import android.view.View
import java.io.File
import java.io.InputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.ActionBus
import name.sydalia.think.Analytics
import name.sydalia.think.BackupFile
import name.sydalia.think.FileUtils
import name.sydalia.think.ImportRecord
import name.sydalia.think.StreamUtils
import name.sydalia.think.TipDialog
import name.sydalia.think.ToastHelper
import name.sydalia.think.data.import_.NoteImporter
import name.sydalia.think.data.import_.ImportNoteFormActivity
import name.sydalia.think.data.import_.ImportType
import name.sydalia.think.NoteRepository

class DataMoreActivity {

    class SettingFragment {


        /**
         * 导入Block备份文件
         *
         * @param cacheDir 缓存文件夹
         * @param inStream 备份文件输入流
         */
        private fun parseJsonBlock(cacheDir: File, inStream: InputStream) {
            GlobalScope.launch(Dispatchers.IO) {

                // The stream is copied to a file first, because the parser takes a file.
                val tempFile = File.createTempFile("import", "", cacheDir)
                StreamUtils.copy(inStream, tempFile)

                val backupFile = BackupFile.from(tempFile)
                val result = recoveryBlockFromFile(backupFile)

                Analytics.track("明文JSON导入")

                GlobalScope.launch(Dispatchers.Main) {
                    ToastHelper.show(result.msg)
                    ActionBus.post("name.sydalia.action.import")
                    hideLoading()
                    // The temp file is deleted only after a successful import. On failure it stays
                    // in cacheDir.
                    if (result.isSuccess) {
                        tempFile.delete()
                    }
                }
            }
        }

        /**
         * 导入随手记的笔记文件
         *
         * @param cacheDir 缓存文件夹
         * @param inStream 随手记文件输入流
         */
        private fun parseInboxTimeNote(cacheDir: File, inStream: InputStream) {
            GlobalScope.launch(Dispatchers.IO) {

                val tempFile = File.createTempFile("import", "", cacheDir)
                StreamUtils.copy(inStream, tempFile)

                ImportRecord().parse(tempFile.path)

                GlobalScope.launch(Dispatchers.Main) {
                    hideLoading()
                    // Parsing has already run on the copy. An empty stream yields a zero-length
                    // file, so the form is skipped and a toast is shown instead.
                    if (tempFile.isFile && tempFile.exists() && tempFile.length() > 0) {
                        ImportNoteFormActivity.start(requireContext(), ImportType.TimeNote, "")
                    } else {
                        ToastHelper.show("文件为空文件，请检查")
                    }
                    Analytics.track("时间戳笔记导入")
                }
            }

        }


        /**
         * 将文件内容与附加文本拼接为笔记并逐条保存
         */
        private fun convertFileToBlock(fileList: List<Pair<File, String>>, callback: () -> Unit) {
            GlobalScope.launch(Dispatchers.IO) {

                val entryList: MutableList<NoteImporter.ImportEntry> =
                    ArrayList(fileList.size)
                fileList.forEach { pair ->
                    val file = pair.first
                    var contentToBeImport: String = FileUtils.readText(file)
                    // The extra text always follows a newline. For example, "abc" with "tag" gives
                    // "abc\ntag", and an empty second value still leaves a trailing "\n".
                    contentToBeImport += "\n" + pair.second
                    val entry = NoteImporter.ImportEntry(contentToBeImport)
                    // File.lastModified() returns 0 for a missing file, which dates the note at
                    // the epoch.
                    entry.setDate(Date(file.lastModified()))
                    entry.isSelected = true
                    entryList.add(entry)
                }

                // Every file is read before anything is saved, so an exception while reading stops
                // the import with no notes stored.
                for (entry in entryList) {
                    NoteRepository.save(entry)
                }

                GlobalScope.launch(Dispatchers.Main) {
                    ActionBus.post("name.sydalia.action.refreshHome")
                    callback()
                }
            }
        }

        inner class ImportConfirmListener(
            private val items: List<Pair<File, String>>,
            private val firstFile: File,
            private val secondFile: File
        ) : TipDialog.ConfirmListener {
            override fun onConfirm(view: View, tipFragment: TipDialog) {
                showLoading("导入中...")
                // Both files are removed only in the callback, which runs on Main after every
                // entry is saved.
                convertFileToBlock(items) {
                    ToastHelper.show("已导入" + items.size + "篇笔记")
                    FileUtils.deleteFile(firstFile)
                    FileUtils.deleteFile(secondFile)
                    hideLoading()
                }
            }
        }
    }
}
