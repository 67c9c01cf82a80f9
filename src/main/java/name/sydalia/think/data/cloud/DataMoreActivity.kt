/*
 * Runs the "more" data settings screen: the activity gives a title and a preference fragment, and
 * the fragment ties each import row and the WebDAV row to a dialog, a file picker or an import
 * form. Picked files come back through onActivityResult, where request codes 7, 8 and 9 send a
 * JSON backup, a time-note file or a zip down its own path. JSON and time-note files are copied to
 * a temp file on the IO dispatcher, and the result is shown on Main. Zip files are unpacked,
 * listed in a confirm dialog and, once confirmed, saved note by note. JSON, time-note and
 * confirmed zip imports show a loading indicator first and hide it in their Main step.
 */
package name.sydalia.think.data.cloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.widget.SelectDialog
import name.sydalia.think.ActionBus
import name.sydalia.think.Analytics
import name.sydalia.think.BackupFile
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BottomSheetHelper
import name.sydalia.think.FileUtils
import name.sydalia.think.FilePicker
import name.sydalia.think.ImportRecord
import name.sydalia.think.StreamUtils
import name.sydalia.think.MessageDialog
import name.sydalia.think.NoteBackup
import name.sydalia.think.NoteRepository
import name.sydalia.think.OnItemSelectedListener
import name.sydalia.think.R
import name.sydalia.think.SyncSettings
import name.sydalia.think.TextViewUtils
import name.sydalia.think.TipFragment as TipDialog
import name.sydalia.think.ToastHelper
import name.sydalia.think.IntentUtils
import name.sydalia.think.data.WebDavCfgActivity
import name.sydalia.think.data.import_.ImportNoteFormActivity
import name.sydalia.think.data.import_.ImportType
import name.sydalia.think.data.import_.NoteImporter
import java.io.File
import java.io.InputStream
import java.util.Date

/**
 * Settings screen where the fragment does the work; the activity only names the title, builds the
 * fragment and refreshes the WebDAV row.
 */
class DataMoreActivity : BaseSettingActivity<DataMoreActivity.SettingFragment>() {

  // Activity.getTitle() is final: the screen's title comes through the base's title hook.
  override fun getTitleText(): String = this.getString(R.string.title_more)

  override fun createSettingFragment(): SettingFragment {
    return SettingFragment()
  }

  /**
   * A refresh recomputes the WebDAV row's summary and status from SyncSettings; the ?. skips this
   * when getSettingFragment returns null.
   */
  override fun onRefresh() {
    super.onRefresh()
    getSettingFragment()?.setupWebDavPreference()
  }

  companion object {
    fun start(context: Context) {

      // Opens the screen with an explicit intent that carries no extras.
      context.startActivity(Intent(context, DataMoreActivity::class.java))
    }
  }

  /**
   * Holds every row of R.xml.data_more and every import path; the shared field mSheetDialog keeps
   * the time-note sheet between clicks.
   */
  class SettingFragment : BaseSettingActivity.BaseSettingFragment() {
    /**
     * Each preference is looked up by key the first time it is read; the !! throws if that key is
     * not in the inflated preferences.
     */
    private val keyImportByTime: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("keyImportByTime")!! }
    private val keyImportByZip: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("keyImportByZip")!! }

    private val categoryWebDav: XCategoryUI by lazy { this.findPreference<XCategoryUI>("categoryWebDav")!! }
    private val webDavConfig: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("webDavConfig")!! }
    private val keyImportByWeChat: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("keyImportByWeChat")!! }
    private val keyImportByOtherApp: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("keyImportByOtherApp")!! }

    private val keyImportByJson: XPreferenceUI by lazy { this.findPreference<XPreferenceUI>("keyImportByJson")!! }
    override fun getPreferenceXml(): Int {
      return R.xml.data_more
    }

    private val TAG = "DataMoreActivity"

    /**
     * Read only by setupWebDavPreference, to choose between the configured and unconfigured
     * summary.
     */
    private val setting = SyncSettings()

    /**
     * Time-note, zip and JSON imports go on only when hostActivity().checkLoginBeforeSync()
     * returns true; the WeChat and other-app rows open with no such check. Each listener returns
     * true to mark the click as handled.
     */
    override fun bindPreferenceClicks() {
      webDavConfig.setOnPreferenceClickListener {
        this@SettingFragment.startActivity(Intent(this.activity, WebDavCfgActivity::class.java))
        Analytics.trackEvent("webDavConfig")
        true
      }

      keyImportByTime.setOnPreferenceClickListener {
        if (hostActivity().checkLoginBeforeSync()){
          showTimeNoteDialog()
          Analytics.trackAction("展示时间戳弹框")
        }
        true
      }

      keyImportByZip.setOnPreferenceClickListener {
        if (hostActivity().checkLoginBeforeSync()){
          showZipImportTip()
          Analytics.trackAction("展示导入压缩文件弹框")
        }
        true
      }

      keyImportByWeChat.setOnPreferenceClickListener {
        ImportNoteFormActivity.start(requireContext(),ImportType.WeBook)
        Analytics.trackAction("微信导入")
        true
      }

      keyImportByOtherApp.setOnPreferenceClickListener {
        showAppImportDialog()
        true
      }

      keyImportByJson.setOnPreferenceClickListener {
        if (hostActivity().checkLoginBeforeSync()){
          // Request code 7 is matched in onActivityResult, which routes the picked file to
          // importPlainJson.
          pickFile(7)
          Analytics.trackAction("明文JSON文件导入")
        }
        true
      }
    }

    private var btTimePaste: View? = null
    private var btTimeLocal: View? = null

    /**
     * The sheet is built only on the first call and kept in mSheetDialog, so later calls show the
     * same instance with its listeners already attached.
     */
    private fun showTimeNoteDialog() {
      val context = activity
      if (mSheetDialog == null) {
        mSheetDialog = BottomSheetDialog(requireContext())
        val contentView = View.inflate(activity, R.layout.layout_time_note, null)
        mSheetDialog!!.setContentView(contentView)

        btTimePaste = contentView.findViewById(R.id.btTimePaste)
        btTimeLocal = contentView.findViewById(R.id.btTimeLocal)
        val timeNoteLink = contentView.findViewById<TextView>(R.id.tvTimeNoteLink)
        val demoText = contentView.findViewById<TextView>(R.id.tvDemoText)
        // Tapping the sample text copies what it shows and confirms this with a toast.
        demoText.setOnClickListener {
          IntentUtils.copyText(activity, demoText.text.toString())
          ToastHelper.show(R.string.msg_copied)
        }
        // The paste button opens the time-note form and leaves the sheet open, while the file
        // button cancels the sheet before starting the picker with request code 8.
        btTimePaste?.setOnClickListener {
          this@SettingFragment.requireContext().run {
            ImportNoteFormActivity.start(this, ImportType.TimeNote)
            Analytics.trackAction("时间戳粘贴导入")
          }
        }
        btTimeLocal?.setOnClickListener {
          mSheetDialog?.cancel()
          pickFile(8)
          Analytics.trackAction("时间戳文件导入")
        }

        TextViewUtils.underline(timeNoteLink)
        timeNoteLink.setOnClickListener {
          IntentUtils.openUrl(requireContext(), "https://help.example/inbox/time_note.html")
          Analytics.trackAction("时间戳转换介绍")
        }
        mSheetDialog!!.setOnDismissListener { }
      }
      BottomSheetHelper.show(context, mSheetDialog)
    }

    private fun showZipImportTip() {
      TipDialog.Builder(requireContext())
          .title("导入压缩文件")
          .content("inBox 支持批量导入多个纯文本笔记，只需将文件夹压缩为 zip 文件，然后在这里选择压缩后的文件，导入即可。\n\ntip：支持的纯文本文件格式为 .txt .md |.markdown")
          .cancelable()
          .positiveButton("选择 zip 文件", object : TipDialog.OnClickListener {
            override fun onClick(view: View, tipFragment: TipDialog) {
              // Request code 9 leads to importFromZip in onActivityResult.
              FilePicker.selectZipFile(activity, 9)
            }
          })
          .show(activity!!)
    }

    private var mSheetDialog: BottomSheetDialog? = null

    private fun showAppImportDialog() {
      val context = requireContext()
      val dialog =
          SelectDialog(context)
      dialog.setItems(R.array.import_app_type, object : OnItemSelectedListener<Int> {
        // Index 0 opens the DuoKan form and 1 the IReader form; a null or any other index does
        // nothing.
        override fun onItemSelected(integer: Int?) {
          if (integer == null) return
          if (integer == 0) {
            ImportNoteFormActivity.start(requireContext(), ImportType.DuoKan)
            Analytics.trackAction("多看导入")
          } else if (integer == 1) {
            ImportNoteFormActivity.start(requireContext(), ImportType.IReader)
            Analytics.trackAction("掌阅导入")
          }
        }
      })
      dialog.show(null)
    }

    private fun importTimeFile(
      inBoxCacheDir: File?,
      inputStream: InputStream
    ) {
      // The loading indicator stays up until parseInboxTimeNote hides it on Main.
      val tipContent = getString(R.string.status_import)
      showLoading(tipContent)
      // The parse runs in the fragment's lifecycleScope: once the screen closes, the form is no
      // longer opened.
      parseInboxTimeNote(inBoxCacheDir, inputStream)
    }

    private fun importPlainJson(
      inBoxCacheDir: File?,
      inputStream: InputStream
    ) {
      // The indicator stays up until the Main step of parseJsonBlock, which runs whether recovery
      // succeeded or not.
      val tipContent = getString(R.string.status_import)
      showLoading(tipContent)
      parseJsonBlock(inBoxCacheDir, inputStream)
    }

    /** Copies the picked zip and unpacks it, then asks to import its text files. */
    class ImportZipCoroutine(private val fragment: SettingFragment, private val data: Intent) {
      /**
       * Unzipping and collecting run on the IO dispatcher, where collectImportFiles fills
       * fileMapping inside the also block; confirmImport then runs back on the caller's
       * dispatcher. Any exception, such as a missing data URI or parent folder, ends in
       * ZipImportErrorAction and no dialog is shown.
       */
      suspend fun importFromZipAsync() {
        try {
          val context = fragment.requireContext()
          val fileMapping = mutableListOf<Pair<File, String>>()
          val (zipFile, dir) = withContext(Dispatchers.IO) {
            ZipNoteFiles.unzip(context, data.data!!).also { ZipNoteFiles.collectImportFiles(it.second, "", fileMapping) }
          }
          // The zip's parent folder is passed as the cache folder, so both it and the unpacked
          // folder are deleted after the import, or at once when nothing is found.
          fragment.confirmImport(zipFile.parentFile!!, dir, fileMapping)
        } catch (e: Exception) {
          ZipImportErrorAction().invoke()
        }
      }
    }

    private fun importFromZip(data: Intent) {
      // Launched on Main so that confirmImport can build its dialog after the IO step returns.
      GlobalScope.launch(Dispatchers.Main) {
        ImportZipCoroutine(this@SettingFragment,data)
            .importFromZipAsync()
      }
    }


    private fun pickFile(fileType: Int) {
      FilePicker.selectFile(this.activity, fileType)
    }

    /**
     * A result is dropped unless there is data, RESULT_OK and a URI. The stream and the external
     * cache folder are taken before dispatch: codes 7 and 8 read that stream, while code 9 passes
     * the intent on so the zip path reads the URI itself.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      if (data == null) return
      if (resultCode != Activity.RESULT_OK) return
      if (data.data == null) return
      val inputStream: InputStream? = activity
          ?.contentResolver
          ?.openInputStream(data.data!!)
      // externalCacheDir can be null, and File.createTempFile then uses the system temp folder.
      val inBoxCacheDir: File? = activity?.externalCacheDir
      if (inputStream == null) {
        ToastHelper.showText("导入数据流异常，请检查")
        return
      }
      if (requestCode == 7) {
        importPlainJson(inBoxCacheDir,inputStream)
      }
      if (requestCode == 8) {
        importTimeFile(inBoxCacheDir,inputStream)
      }
      if (requestCode == 9 && data.data != null) {
        importFromZip(data)
      }
    }

    /**
     * An empty list gives a toast and deletes both folders at once; otherwise the files are shown
     * for confirmation and nothing is saved until the positive button is pressed.
     */
    private fun confirmImport(
      inBoxCacheDir: File,
      zipCacheDir: File,
      fileMapping: MutableList<Pair<File, String>>
    ) {
      if (fileMapping.isEmpty()) {
        ToastHelper.showText("没有找到到导入的文件")
        FileUtils.deleteFile(inBoxCacheDir)
        FileUtils.deleteFile(zipCacheDir)
        return
      }
      // Each line joins a file name and its paired text with two spaces, e.g. a.txt paired with
      // notes gives "a.txt  notes".
      val fileText = StringBuilder()
      fileMapping.forEach {
        fileText.append(it.first.name + "  " + it.second)
        fileText.append("\n")
      }
      TipDialog.Builder(requireContext())
          .title("导入笔记到 inBox")
          .content(fileText.toString())
          .cancelable()
          .positiveButton("开始导入", ImportConfirmListener(fileMapping,inBoxCacheDir,zipCacheDir))
          .show(activity!!)
    }

    /**
     * Explains the WebDAV row; its button opens the help page in a browser.
     */
    private fun showWebDavHelp() {
      val showMessageDialog = MessageDialog.Builder(requireContext())
          .title("关于云盘")
          .content("inBox 是一个本地笔记软件，数据均存储在手机本地，为了防止数据丢失，你可以配置一个网络云盘，将数据同步到自己的网络云盘。\n" +
              "\n" +
              "推荐使用国内的坚果云盘。")
          .cancelable()
          .positiveButton("了解更多", object : MessageDialog.OnClickListener {
            override fun onClick(view: View, dialog: MessageDialog) {
              IntentUtils.openUrl(requireContext(), "https://help.example/inbox/data_webdav.html")
            }
          })

      showMessageDialog.show()
    }

    /**
     * Called from onViewCreated and from the activity's onRefresh. The summary reads configured or
     * unconfigured, and the status mark shows only when SyncSettings reports WebDAV as configured.
     */
    fun setupWebDavPreference() {
      categoryWebDav.setOnTipClickListener {
        showWebDavHelp()
        Analytics.trackEvent("showWebServerTip")
      }
      if (setting.isWebDavConfigured()) {
        webDavConfig.setSummary("已配置")
        webDavConfig.showStatus()
      } else {
        webDavConfig.setSummary("未配置")
        webDavConfig.hideStatus()
      }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      setupWebDavPreference()
    }

        /**
         * 导入Block备份文件
         *
         * @param cacheDir 缓存文件夹
         * @param inStream 备份文件输入流
         */
        private fun parseJsonBlock(cacheDir: File?, inStream: InputStream) {
            // Runs in GlobalScope, not tied to the fragment's lifecycle: the stream is copied to a
            // temp file, which NoteBackup then restores from.
            GlobalScope.launch(Dispatchers.IO) {

                val tempFile = File.createTempFile("import", "", cacheDir)
                StreamUtils.copy(inStream, tempFile)

                val backupFile = BackupFile.from(tempFile)
                val result = NoteBackup(activity).recoveryBlockFromFile(backupFile)

                Analytics.track("明文JSON导入")

                // The toast, the import event and hideLoading run whatever the result; the temp
                // file is removed only when recovery reports success.
                GlobalScope.launch(Dispatchers.Main) {
                    ToastHelper.show(result.msg)
                    ActionBus.post("name.sydalia.action.import")
                    hideLoading()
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
        private fun parseInboxTimeNote(cacheDir: File?, inStream: InputStream) {
            lifecycleScope.launch(Dispatchers.IO) {

                val tempFile = File.createTempFile("import", "", cacheDir)
                StreamUtils.copy(inStream, tempFile)

                val text = ImportRecord().parse(tempFile.path)

                // This launch is a child of the lifecycle job, so it is cancelled along with it.
                // The form opens only when the temp copy is a non-empty regular file; otherwise a
                // toast is shown.
                launch(Dispatchers.Main) {
                    hideLoading()
                    if (tempFile.isFile && tempFile.exists() && tempFile.length() > 0) {
                        ImportNoteFormActivity.start(requireContext(), ImportType.TimeNote, text)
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
            // Every file is read and turned into an entry before any note is saved.
            GlobalScope.launch(Dispatchers.IO) {

                val entryList: MutableList<NoteImporter.ImportEntry> =
                    ArrayList(fileList.size)
                fileList.forEach { pair ->
                    val file = pair.first
                    var contentToBeImport: String = FileUtils.readText(file)
                    // For example, a file holding "hello" paired with "x" becomes the note
                    // "hello\nx", dated by the file's last-modified time and marked selected.
                    contentToBeImport += "\n" + pair.second
                    val entry = NoteImporter.ImportEntry(contentToBeImport)
                    entry.setDate(Date(file.lastModified()))
                    entry.isSelected = true
                    entryList.add(entry)
                }

                for (entry in entryList) {
                    NoteRepository.save(entry)
                }

                // The home-refresh event and the callback run on Main only after the save loop has
                // finished.
                GlobalScope.launch(Dispatchers.Main) {
                    ActionBus.post("name.sydalia.action.refreshHome")
                    callback()
                }
            }
        }

        /**
         * Inner so that the confirm action can reach the fragment's showLoading, hideLoading and
         * convertFileToBlock.
         */
        inner class ImportConfirmListener(
            private val items: List<Pair<File, String>>,
            private val inBoxCacheDir: File,
            private val zipCacheDir: File
        ) : TipDialog.ConfirmListener {
            override fun onConfirm(view: View, tipFragment: TipDialog) {
                showLoading("导入中...")
                // Both folders are removed only in the callback, which runs on Main after every
                // entry is saved.
                convertFileToBlock(items) {
                    // The count is the number of listed pairs, so three listed files report 3.
                    ToastHelper.show("已导入" + items.size + "篇笔记")
                    FileUtils.deleteFile(inBoxCacheDir)
                    FileUtils.deleteFile(zipCacheDir)
                    hideLoading()
                }
            }
        }
  }
}
