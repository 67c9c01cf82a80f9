/*
 * Implements the note import screen as a preference activity hosting one fragment built from
 * R.xml.data_import. Preference clicks either open ImportNoteFormActivity with an ImportType, or
 * launch a file picker with request code 6, 7 or 8. The picked file comes back as a content stream
 * in onActivityResult, which routes it by code. Code 6 confirms and then restores a full backup
 * through NoteBackup. Code 7 parses a JSON array of XBlock and saves each block through
 * NoteRepository. Code 8 reads the text and hands it to the import form as a TimeNote import.
 */
package name.sydalia.think.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import java.io.File
import java.io.InputStream
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.ActionResult
import name.sydalia.base.pref.OnPrefChangeListener
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.widget.ListDialog
import name.sydalia.think.MaterialDialog as AppDialog
import name.sydalia.think.AppUtils
import name.sydalia.think.BasePreferenceActivity
import name.sydalia.think.BlockUtils
import name.sydalia.think.DialogUtils
import name.sydalia.think.EventTracker
import name.sydalia.think.FileUtils
import name.sydalia.think.LogHelper
import name.sydalia.think.MessageUtils
import name.sydalia.think.NoteBackup
import name.sydalia.think.NoteRepository
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.ResultCallback
import name.sydalia.think.TempFile
import name.sydalia.think.ToastUtils
import name.sydalia.think.ViewUtils
import name.sydalia.think.data.import_.ImportNoteFormActivity
import name.sydalia.think.data.import_.ImportType
import name.sydalia.think.entity.XBlock

/**
 *
 * 笔记的导入相关
 *
 */
class NoteImportActivity : BasePreferenceActivity<NoteImportActivity.SettingFragment>() {
  companion object {
    /**
     * Needs no extras; any Context can start the screen.
     */
    fun start(context: Context) {
      context.startActivity(Intent(context, NoteImportActivity::class.java))
    }
  }

  override fun getTitleText(): String {
    return getString(R.string.title_import_note)
  }

  override fun createFragment(): SettingFragment {
    return SettingFragment()
  }

  /**
   * The fragment keeps the dialog, the views and the request-code routing.
   */
  class SettingFragment : BasePreferenceActivity.BaseSettingFragment() {
    /**
     * These two are looked up in onViewCreated, so they stay null until the view exists; their
     * listeners use safe calls.
     */
    private var weBookText: XPreferenceUI? = null
    private var importFromOther: XPreferenceUI? = null

    /**
     * 时间戳弹窗
     */
    private var mSheetDialog: BottomSheetDialog? = null

    private val TAG = "NoteImportActivity"

    /**
     * Filled only when the time-stamp sheet is first built in showTimeNoteDialog.
     */
    private var btTimePaste: View? = null
    private var btTimeLocal: View? = null

    /**
     * Each lazy lookup casts the preference by key, so the key must exist in data_import with a
     * matching type or first access throws.
     */
    private val categoryPasteText: XCategoryUI by lazy { findPreference("categoryPasteText") as XCategoryUI }
    private val prefCateLocalFile: XCategoryUI by lazy { findPreference("prefCateLocalFile") as XCategoryUI }
    private val importFromInBoxData: XPreferenceUI by lazy { findPreference("importFromInBoxData") as XPreferenceUI }
    private val importFromInBoxJson: XPreferenceUI by lazy { findPreference("importFromInBoxJson") as XPreferenceUI }
    private val importByTime: XPreferenceUI by lazy { findPreference("importByTime") as XPreferenceUI }


    /**
     * Starts the picker on the host activity; requestCode selects the handler in onActivityResult.
     */
    private fun startFilePickerForResult(requestCode: Int) {
      val openFileIntent = AppUtils.getOpenFileIntent()
      activity?.startActivityForResult(openFileIntent, requestCode)
    }

    /**
     * Shows loading, reads the stream into text, then opens the import form with that text as
     * TimeNote input.
     */
    private fun importTimeNoteFile(file: File?, stream: InputStream) {
      val message = getString(R.string.status_import)
      super.showLoading(message)

      // Runs on the main dispatcher, so hideLoading and the activity start happen only after
      // readText returns.
      GlobalScope.launch(Dispatchers.Main) {
        // 读取时间戳文件内容，交给导入表单页处理
        val readText = FileUtils.readText(activity, TempFile(file, stream))
        hideLoading()
        ImportNoteFormActivity.start(requireActivity(), ImportType.TimeNote, readText)
      }
    }

    /**
     * Imports a JSON block list without clearing existing data, unlike the code 6 restore path.
     */
    private fun importBackupFile(file: File?, stream: InputStream) {
      val message = getString(R.string.status_import)
      super.showLoading(message)
      GlobalScope.launch(Dispatchers.Main) {
        val result = recoveryBlockFromFile(TempFile(file, stream))
        hideLoading()
        // Failure messages are already shown inside recoveryBlockFromFile, so only success is
        // shown here to avoid a second message.
        if (result.success) {
          MessageUtils.show(result.msg)
        }
      }
    }



    private fun showImportTypeDialog() {
      val activity = activity
      ListDialog(activity).apply {
        setItems(R.array.import_app_type, object : ResultCallback<Int> {
          override fun onResult(integer: Int?) {
            // A null selection returns early; indexes other than 0 and 1 fall through the when and
            // do nothing.
            val which = integer ?: return
            when (which) {
              0 -> {
                ImportNoteFormActivity.start(this@SettingFragment.requireActivity(), ImportType.DuoKan)
                EventTracker.track("多看导入")
              }
              1 -> {
                ImportNoteFormActivity.start(this@SettingFragment.requireActivity(), ImportType.IReader)
                EventTracker.track("掌阅导入")
              }
            }
          }
        })
        show(null)
      }
    }

    /**
     * Invoked after the backup data preference reports a change; importFromOther is null-safe
     * because it is set only in onViewCreated.
     */
    private fun resetPreferences() {
      importFromInBoxJson.refreshState()
      importFromOther?.refreshState()
      importByTime.resetState()
      importFromInBoxData.refreshState()
    }

    /**
     * Asks before a restore that deletes current data, then restores from the given stream.
     */
    private fun confirmBackupImport(file: File?, stream: InputStream) {
      val activity = activity
      AppDialog.Builder(requireActivity())
              .title("确定要导入该备份文件吗？")
              .content("该操作将会使用该备份文件进行数据还原，这是一个数据覆盖操作，该操作会先删除掉当前已有数据，然后还原备份文件中的数据。\n\n"
                      + "inBox 不会支持数据合并，因为不同设备合并数据只会带来更大的复杂度和更多的问题。\n\n"
                      + "建议只在一个设备上使用 inBox 笔记，当要选择更换设备时，便可以通过数据还原机制将数据快速迁移到其他设备。")
              .positiveButton(R.string.action_continue) {
                // The stream is handed to NoteBackup here; only the cancel path closes it
                // directly.
                NoteBackup(activity).restore(TempFile(file, stream))
              }
              .negativeText(R.string.action_cancel) { _, _ -> stream.close() }
              .show()
    }

    /**
     * The request code picks exactly one handler: 6 confirms and restores, 7 merges JSON blocks, 8
     * imports time-stamp text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
      super.onActivityResult(requestCode, resultCode, data)
      // A cancelled picker gives null data or a result other than RESULT_OK, and both cases return
      // without any message.
      if (data == null) return
      if (resultCode != Activity.RESULT_OK) return
      val activity = activity
      // The stream opens here and is passed down; each handler takes over its use from this point.
      val stream = activity?.contentResolver?.openInputStream(data.data!!)
      // externalCacheDir can be null, and it passes through as the nullable file of TempFile.
      val file = activity?.externalCacheDir

      if (stream == null) {
        ToastUtils.toast("导入数据流异常，请检查")
        return
      }

      // These codes match the ones passed to startFilePickerForResult for the backup, JSON and
      // time-stamp file choices.
      if (requestCode == 6) {
        confirmBackupImport(file, stream)
      }

      if (requestCode == 7) {
        importBackupFile(file, stream)
      }

      if (requestCode == 8) {
        importTimeNoteFile(file, stream)
      }


    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
      super.onViewCreated(view, savedInstanceState)
      /**
       * 微信导入
       */
      weBookText = findPreference("importFromWeBook") as XPreferenceUI
      importFromOther = findPreference("importFromOther") as XPreferenceUI
      // Non-pro users lose the whole paste-text category and the JSON file import entry.
      if (!ProManager.getInstance().isPro()) {
        preferenceScreen.removePreference(categoryPasteText)
        prefCateLocalFile.removePreference(importFromInBoxJson)
      }

      // When the backup data preference changes, every import entry refreshes its state.
      importFromInBoxData.setOnChangeListener(object : OnPrefChangeListener {
        override fun onChange() {
          resetPreferences()
        }
      })
    }


    /**
     *  读取备份的 json 文件，并导入到本地数据库中
     * @return 导入结果，msg 为成功或失败的提示
     */
    private suspend fun recoveryBlockFromFile(tempFile: TempFile?): ActionResult {
      // Starts unsuccessful; success is set only after every block has been saved.
      val result = ActionResult()

      // A null tempFile yields null text, which the empty check below treats like an empty file.
      val readText = if (tempFile != null) FileUtils.readText(activity, tempFile) else null

      if (readText.isNullOrEmpty()) {
        result.msg = "数据为空，请检查文件是否正确"
        MessageUtils.show(result.msg)
        return result
      }

      try {
        // The anonymous TypeToken subclass keeps the List<XBlock> element type that erasure would
        // drop, so Gson builds XBlock objects.
        val typeToken: Type = object : TypeToken<List<XBlock>>() {}.type
        val blocks: List<XBlock> = NoteBackup(activity).gson.fromJson(readText, typeToken)
        // Blocks are saved one at a time; an exception partway leaves earlier blocks saved and
        // reports the generic import error.
        blocks.forEach { block ->
          LogHelper.withTag(TAG).debug("recoveryBlockFromFile: ${block.content}")
          // Each parsed block goes through prepareForImport before it is saved. An array of three
          // blocks gives a success message with the count 3.
          val record = BlockUtils.prepareForImport(block)
          NoteRepository.saveBlock(record)
        }

        result.msg = "成功导入 ${blocks.size} 条笔记"
        result.success = true

        return result
      } catch (e: JsonParseException) {
        result.msg = "数据格式异常，请检查"
        MessageUtils.show("${result.msg} ${e.message}")
        return result
      } catch (e: Exception) {
        result.msg = "导入异常，请选择正确的备份文件"
        MessageUtils.show("${result.msg} ${e.message}")
        e.printStackTrace()
        return result
      }
    }


    /**
     * 展示导入弹窗
     */
    fun showTimeNoteDialog() {
      // The sheet is built and wired once, then reused on later calls; only the show call runs
      // every time.
      if (mSheetDialog == null) {
        mSheetDialog = BottomSheetDialog(requireActivity())

        val customView = View.inflate(activity, R.layout.layout_time_note, null)
        mSheetDialog!!.setContentView(customView)

        btTimePaste = customView.findViewById<View>(R.id.btTimePaste)
        btTimeLocal = customView.findViewById<View>(R.id.btTimeLocal)

        val tvTimeNoteLink = customView.findViewById<TextView>(R.id.tvTimeNoteLink)
        val tvDemoText = customView.findViewById<TextView>(R.id.tvDemoText)

        tvDemoText.setOnClickListener {
          AppUtils.copyText(activity, tvDemoText.text.toString())
          ToastUtils.toastRes(R.string.msg_copied)
        }

        btTimePaste?.setOnClickListener {
          ImportNoteFormActivity.start(requireActivity(), ImportType.TimeNote)
          EventTracker.track("时间戳粘贴导入")
        }

        btTimeLocal?.setOnClickListener {
          // Code 8 routes the picked file to importTimeNoteFile.
          startFilePickerForResult(8)
          EventTracker.track("时间戳文件导入")
        }

        ViewUtils.underline(tvTimeNoteLink)

        tvTimeNoteLink.setOnClickListener {
          AppUtils.openUrl(activity, "https://docs.example/inbox/time_note.html")
          EventTracker.track("时间戳转换介绍")
        }
        mSheetDialog!!.setOnDismissListener { }
      }
      // The same cached dialog is shown again on every later call.
      DialogUtils.showDialog(activity, mSheetDialog)
    }

    /**
     * Sets up the preference click listeners; returning true marks each click as handled.
     */
    override fun setupPreferenceListeners() {
      importFromInBoxData.setOnPreferenceClickListener {
        // Code 6 leads to the confirm-and-restore path.
        startFilePickerForResult(6)
        EventTracker.track("备份文件导入")
        true
      }
      importByTime.setOnPreferenceClickListener {
        showTimeNoteDialog()
        EventTracker.track("展示时间戳弹框")
        true
      }

      importFromInBoxJson.setOnPreferenceClickListener {
        // Code 7 leads to the block-merging JSON import.
        startFilePickerForResult(7)
        true
      }

      weBookText?.setOnPreferenceClickListener {
        ImportNoteFormActivity.start(requireActivity(), ImportType.WeBook)
        EventTracker.track("微信导入")
        true
      }

      importFromOther?.setOnPreferenceClickListener {
        showImportTypeDialog()
        EventTracker.track("其他导入")
        true
      }
    }

    override fun onDestroyView() {
      super.onDestroyView()
    }

    /**
     * The preference keys looked up above must be defined in this XML resource.
     */
    override fun preferenceXmlResId(): Int = R.xml.data_import
  }

}
