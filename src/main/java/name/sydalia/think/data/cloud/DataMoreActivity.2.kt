package name.sydalia.think.data.cloud

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.ActionResult
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.widget.SelectDialog
import name.sydalia.think.Analytics
import name.sydalia.think.BackupFile
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BottomSheetHelper
import name.sydalia.think.FileUtils
import name.sydalia.think.FilePicker
import name.sydalia.think.JsonFormatException
import name.sydalia.think.Logger
import name.sydalia.think.LogUtil
import name.sydalia.think.MessageDialog
import name.sydalia.think.NoteBackup
import name.sydalia.think.NoteBlockMapper
import name.sydalia.think.NoteRepository
import name.sydalia.think.OnItemSelectedListener
import name.sydalia.think.R
import name.sydalia.think.SyncSettings
import name.sydalia.think.TextViewUtils
import name.sydalia.think.TipDialog
import name.sydalia.think.ToastHelper
import name.sydalia.think.IntentUtils
import name.sydalia.think.data.WebDavCfgActivity
import name.sydalia.think.data.import_.ImportNoteFormActivity
import name.sydalia.think.data.import_.ImportType
import name.sydalia.think.entity.XBlock
import java.io.File
import java.io.InputStream
import java.lang.reflect.Type

class DataMoreActivity : BaseSettingActivity<DataMoreActivity.SettingFragment>() {

  override val title: String
    get() = this.getString(R.string.title_more)

  override fun createSettingFragment(): SettingFragment {
    return SettingFragment()
  }

  override fun onRefresh() {
    super.onRefresh()
    getSettingFragment()?.setupWebDavPreference()
  }

  companion object {
    fun start(context: Context) {

      context.startActivity(Intent(context, DataMoreActivity::class.java))
    }
  }

  class SettingFragment : BaseSettingActivity.BaseSettingFragment() {
    /**
     * Resolved lazily, so the lookup happens only after the preferences from R.xml.data_more are
     * inflated; each `!!` throws if that XML lacks the key.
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

    private val setting = SyncSettings()

    override fun bindPreferenceClicks() {
      webDavConfig.setOnPreferenceClickListener {
        this@SettingFragment.startActivity(Intent(this.activity, WebDavCfgActivity::class.java))
        Analytics.trackEvent("webDavConfig")
        true
      }

      keyImportByTime.setOnPreferenceClickListener {
        // The timestamp, zip and JSON imports first pass checkLoginBeforeSync; when it returns
        // false the click is still consumed and nothing opens.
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
          // Request code 7 must match the branch in onActivityResult that routes to
          // importPlainJson.
          pickFile(7)
          Analytics.trackAction("明文JSON文件导入")
        }
        true
      }
    }

    private var btTimePaste: View? = null
    private var btTimeLocal: View? = null

    private fun showTimeNoteDialog() {
      val context = activity
      // The sheet is built once per fragment and reused, so listeners and views are wired only on
      // the first call.
      if (mSheetDialog == null) {
        mSheetDialog = BottomSheetDialog(requireContext())
        val contentView = View.inflate(activity, R.layout.layout_time_note, null)
        mSheetDialog!!.setContentView(contentView)

        btTimePaste = contentView.findViewById(R.id.btTimePaste)
        btTimeLocal = contentView.findViewById(R.id.btTimeLocal)
        val timeNoteLink = contentView.findViewById<TextView>(R.id.tvTimeNoteLink)
        val demoText = contentView.findViewById<TextView>(R.id.tvDemoText)
        demoText.setOnClickListener {
          IntentUtils.copyText(activity, demoText.text.toString())
          ToastHelper.show(R.string.msg_copied)
        }
        btTimePaste?.setOnClickListener {
          this@SettingFragment.requireContext().run {
            ImportNoteFormActivity.start(this, ImportType.TimeNote)
            Analytics.trackAction("时间戳粘贴导入")
          }
        }
        btTimeLocal?.setOnClickListener {
          // The sheet is cancelled before the picker opens, so it is not left showing when the
          // picker returns; the paste button leaves it open.
          mSheetDialog?.cancel()
          // Request code 8 routes to importTimeFile in onActivityResult.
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
              // Request code 9 routes to importFromZip in onActivityResult.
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
        override fun onItemSelected(integer: Int?) {
          // Indices follow the order of R.array.import_app_type; a null or any index other than 0
          // and 1 does nothing.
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
      val tipContent = getString(R.string.status_import)
      // The loading indicator is shown here, before the coroutine starts, and this fragment is
      // handed to the parser.
      showLoading(tipContent)
      // GlobalScope is not tied to the fragment's lifecycle, so the parse keeps running after the
      // screen closes.
      GlobalScope.launch(Dispatchers.Main) {
        ParseInboxTimeNoteCoroutine(
            inputStream,
            inBoxCacheDir,
            this@SettingFragment
        )
            .parseJsonAndSaveAsync()
      }
    }

    private fun importPlainJson(
      inBoxCacheDir: File?,
      inputStream: InputStream
    ) {
      val tipContent = getString(R.string.status_import)
      showLoading(tipContent)
      GlobalScope.launch(Dispatchers.Main) {
        ParseJsonBlockCoroutine(
            inputStream,
            inBoxCacheDir,
            this@SettingFragment
        )
            .parseJsonAndSaveAsync()
      }
    }

    private fun importFromZip(data: Intent) {
      GlobalScope.launch(Dispatchers.Main) {
        ImportZipCoroutine(this@SettingFragment,data)
            .importFromZipAsync()
      }
    }


    private fun pickFile(fileType: Int) {
      FilePicker.selectFile(this.activity, fileType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      // No intent, a cancelled pick, or no URI ends here silently; only a URI that fails to open
      // shows a toast.
      if (data == null) return
      if (resultCode != Activity.RESULT_OK) return
      if (data.data == null) return
      val inputStream: InputStream? = activity
          ?.contentResolver
          ?.openInputStream(data.data!!)
      val inBoxCacheDir: File? = activity?.externalCacheDir
      if (inputStream == null) {
        ToastHelper.showText("导入数据流异常，请检查")
        return
      }
      // Codes are checked independently; only 7, 8 and 9 start an import, and any other code does
      // nothing further.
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

    // Recursively walks the folder and pairs every text file with a tag built from its path.
    private fun collectImportFiles(
      parentFile: File,
      summaryText: String,
      outFileMapping: MutableList<Pair<File, String>>
    ) {
      parentFile.listFiles()?.forEach {
        // The path grows by one File.separator segment per level, so nested folders yield a longer
        // path for their files.
        val parentCategoryPath = summaryText + File.separator + it.name
        if (it.isFile && isTextFile(it)) {
          val summary = parentCategoryPath.replace(" ", "").replace("/", "#")
          try {
            val index = summary.indexOf("/")
            val categoryCount = summary.substring(0, index)
            outFileMapping.add(Pair(it, categoryCount))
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

    private fun confirmImport(
      inBoxCacheDir: File,
      zipCacheDir: File,
      fileMapping: MutableList<Pair<File, String>>
    ) {
      // With nothing to import, both cache folders are deleted here because no confirm dialog will
      // be shown.
      if (fileMapping.isEmpty()) {
        ToastHelper.showText("没有找到到导入的文件")
        FileUtils.deleteFile(inBoxCacheDir)
        FileUtils.deleteFile(zipCacheDir)
        return
      }
      val fileText = StringBuilder()
      // Each line of the dialog body is the file name, two spaces, then its tag.
      fileMapping.forEach {
        fileText.append(it.first.name + "  " + it.second)
        fileText.append("\n")
      }
      TipDialog.Builder(requireContext())
          .title("导入笔记到 inBox")
          .content(fileText.toString())
          .cancelable()
          .positiveButton("开始导入", ImportConfirmListener(this, fileMapping,inBoxCacheDir,zipCacheDir))
          .show(activity!!)
    }

    private fun importFilesAsync(fileMapping: List<Pair<File, String>>, finishCallback: () -> Unit) {
      GlobalScope.launch(Dispatchers.Main) {
        ImportFilesCoroutine(fileMapping, finishCallback)
            .importAsync()
      }
    }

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

    // Restores notes from a JSON backup file and stores each one.
    suspend fun recoveryBlockFromFile(file: BackupFile?): ActionResult {
      // A null file is treated the same as an empty one: a failure result with only a message set.
      val value = if (file != null) FileUtils.readText(this.activity, file) else null
      val resultStatus = ActionResult()
      if (value.isNullOrEmpty()) {
        resultStatus.msg = "数据为空，请检查文件是否正确"
        Logger.error(resultStatus.msg)
        return resultStatus
      }
      try {
        // TypeToken keeps the List<XBlock> element type that erasure would drop; without it Gson
        // could not know to build XBlock elements.
        val type: Type = object : TypeToken<List<XBlock>>() {}.type
        val value2 = NoteBackup().gson.fromJson<List<XBlock>>(value, type)
        val xblocks = value2
        // Blocks are saved one by one; if a save throws partway, earlier blocks stay saved while a
        // failure message is returned.
        for (xblock in xblocks) {
          LogUtil.tag(TAG).debug("recoveryBlockFromFile: ${xblock.content}")
          NoteRepository.saveBlock(
              NoteBlockMapper.map(
                  xblock
              )
          )
        }
        // For example, a backup holding 12 blocks yields "成功导入 12 条笔记".
        resultStatus.msg = "成功导入 ${xblocks.size} 条笔记"
        resultStatus.isSuccess = true
        return resultStatus
      } catch (e: JsonFormatException) {
        resultStatus.msg = "数据格式异常，请检查"
        Logger.error(resultStatus.msg + " " + e.message)
        return resultStatus
      } catch (e: Exception) {
        resultStatus.msg = "导入异常，请选择正确的备份文件"
        Logger.error(resultStatus.msg + " " + e.message)
        e.printStackTrace()
        return resultStatus
      }
    }
  }
}
