/*
 * Hosts a preference screen whose rows start imports. The text and zip rows open a file picker at
 * once, while the JSON and diary rows first show a tip whose button calls pickFile. Every pick
 * returns to onActivityResult, which shows the loading and sends the result by request code to an
 * import routine. The zip, JSON and diary imports run in GlobalScope, which lets them outlive the
 * fragment, and read on the IO dispatcher.
 */
package name.sydalia.think.data.cloud

import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.preference.Preference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.BackupFile
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.FilePicker
import name.sydalia.think.FileWalker
import name.sydalia.think.ImportSource
import name.sydalia.think.NoteBackup
import name.sydalia.think.NoteItem
import name.sydalia.think.NoteRepository
import name.sydalia.think.NoteTextParser
import name.sydalia.think.R
import name.sydalia.think.TipFragment
import java.io.File

/**
 * Imports notes from files picked on the phone: text files (one note each), a zip of text files, a JSON backup
 * (added to the notes) and a diary export; with tips on each file and on other apps' exports.
 */
class ImportNoteActivity : BaseSettingActivity<ImportNoteActivity.SettingFragment>() {

    override fun getTitleText(): String = getString(R.string.title_import_note)

    override fun createFragment() = SettingFragment()

    companion object {
        fun launch(context: Context) = context.startActivity(Intent(context, ImportNoteActivity::class.java))
    }

    class SettingFragment : BaseSettingActivity.BaseSettingFragment() {

        /** Whether the files being imported were picked on the phone, which tags each note with its file's name. */
        var isFromFilePicker = false

        override fun preferenceXml() = R.xml.data_import_note

        fun getLogTag() = "ImportNoteActivity"

        /**
         * findPreference throws a NullPointerException when the key is missing from the XML;
         * returning true marks the click as handled.
         */
        private fun onClick(key: String, action: () -> Unit) =
            findPreference<Preference>(key)!!.setOnPreferenceClickListener { action(); true }

        private fun tip(title: String, message: String, button: String, listener: TipFragment.ClickListener) =
            TipFragment.Builder(requireContext()).title(title).message(message).positive(button, listener).show(requireActivity())

        override fun bindPreferenceClicks() {
            onClick("importTextFile") { FilePicker.selectTextFiles(activity, REQUEST_TEXT) }
            onClick("importZipFile") { FilePicker.selectZipFile(activity, REQUEST_ZIP) }
            // The JSON and diary imports go through a tip, whose button calls pickFile with the
            // matching request code.
            onClick("importJsonBackup") {
                tip("导入 JSON 备份", "选择一个 JSON 笔记列表文件，其中的笔记会添加到现有笔记中。", "选择文件", JsonImportTipListener(this))
            }
            onClick("importDiary") {
                tip("导入一本日记", "在一本日记中把日记导出为 txt 文件，每篇日记以日期行（如 2024-01-01 08:30:00）开头。", "选择文件", DiaryImportTipListener(this))
            }
            onClick("importSourceHelp") {
                TipFragment.Builder(requireContext()).title("从其他应用导入")
                    .message("京东读书：导出笔记为 txt 后用「导入手机文件」导入。\nflomo：在「我的」页导出全部笔记。")
                    .positive(ImportSource.JDReader.title, JdReaderTipListener(this))
                    .negative("打开 flomo", OpenMineLinkListener(this))
                    .show(requireActivity())
            }
        }

        /** Picks the file that the tip just explained; [requestCode] is the pick's request code (7 JSON, 14 diary). */
        fun pickFile(requestCode: Int) {
            FilePicker.selectFile(activity, requestCode)
        }

        fun showImportTip(source: ImportSource) = tip(source.title, source.tip, "知道了", TipDismissListener())

        fun finishImport() {
            // Hides the loading and clears isFromFilePicker, ready for the next pick.
            hideLoading()
            isFromFilePicker = false
        }

        fun decodeText(bytes: ByteArray) = FileWalker.decode(bytes)

        /**
         * Null when the resolver gives no stream; use closes the stream even when decoding throws.
         */
        fun readUriText(resolver: ContentResolver, uri: Uri): String? =
            resolver.openInputStream(uri)?.use { decodeText(it.readBytes()) }

        /**
         * Runs importUriNotes on the IO dispatcher and suspends until it returns, passing the
         * callback on.
         */
        suspend fun runUriImport(fileList: MutableList<Uri>, callback: () -> Unit) =
            withContext(Dispatchers.IO) { importUriNotes(fileList, this@SettingFragment, callback) }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // A cancelled or empty pick returns before the loading is shown, so nothing needs
            // hiding.
            if (resultCode != Activity.RESULT_OK || data == null) return
            isFromFilePicker = true
            showLoading(getString(R.string.status_import))
            val uri = data.data
            when {
                // The text branch comes before the null check and receives the whole intent, so it
                // runs even when data.data is null; every other import needs the uri and, without
                // one, only hides the loading.
                requestCode == REQUEST_TEXT -> TextFilesImportAction(data, mutableListOf(), this).invoke()
                uri == null -> finishImport()
                requestCode == REQUEST_ZIP -> importZip(uri)
                requestCode == REQUEST_JSON -> importJson(uri)
                requestCode == REQUEST_DIARY -> importDiary(uri)
            }
        }

        private fun importZip(uri: Uri) {
            // The context is taken before the launch, so the background work does not need the
            // fragment to stay attached.
            val context = requireContext()
            GlobalScope.launch(Dispatchers.IO) {
                val fileList = mutableListOf<Pair<File, String>>()
                val (zipFile, dir) = try {
                    // unzip gives the pair that is destructured as zipFile and dir;
                    // collectImportFiles fills fileList starting from dir, with an empty prefix.
                    ZipNoteFiles.unzip(context, uri).also { ZipNoteFiles.collectImportFiles(it.second, "", fileList) }
                } catch (e: Exception) {
                    // A failure reports the error and hides the loading on the main thread, then
                    // stops, so nothing is imported.
                    withContext(Dispatchers.Main) {
                        ZipImportErrorAction().invoke()
                        finishImport()
                    }
                    return@launch
                }
                importZipNotes(fileList, this@SettingFragment, ImportDoneAction(fileList, zipFile, dir, this@SettingFragment))
            }
        }

        private fun importJson(uri: Uri) {
            val context = requireContext()
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    // A null stream makes the !! throw, and the catch turns that into the JSON
                    // error action like any other exception.
                    val tempFile = withContext(Dispatchers.IO) { BackupFile(context.cacheDir, context.contentResolver.openInputStream(uri)!!) }
                    // Only the temp file copy is made on the IO dispatcher; the restore call
                    // itself runs on the main dispatcher.
                    finishJsonImport(NoteBackup(activity).recoveryBlockFromFile(tempFile), this@SettingFragment, tempFile.file)
                } catch (e: Exception) {
                    JsonImportErrorAction(this@SettingFragment).invoke()
                }
            }
        }

        /** A diary export: dated entries, as in timestamp notes; each entry becomes a note of its date. */
        private fun importDiary(uri: Uri) {
            val resolver = requireContext().contentResolver
            GlobalScope.launch(Dispatchers.Main) {
                try {
                    val notes = withContext(Dispatchers.IO) {
                        // onEach saves each dated entry as it goes and hands back the same list
                        // for the done action; an exception partway through leaves the entries
                        // saved so far in place.
                        NoteTextParser.timeNotes(readUriText(resolver, uri)!!).onEach { (text, date) ->
                            NoteRepository.save(NoteItem.Builder(text).apply { setTime(date) }, false)
                        }
                    }
                    DiaryImportDoneAction(this@SettingFragment, notes).invoke()
                } catch (e: Exception) {
                    // Any failure, including a null stream, hides the loading before the error
                    // toast.
                    finishImport()
                    DiaryImportErrorAction().invoke()
                }
            }
        }
    }
}

/**
 * The request codes are distinct, so onActivityResult can tell the picks apart; JSON and diary are
 * internal because the tip listeners in this package pass them.
 */
internal const val REQUEST_JSON = 7
private const val REQUEST_ZIP = 9
private const val REQUEST_TEXT = 10
internal const val REQUEST_DIARY = 14
