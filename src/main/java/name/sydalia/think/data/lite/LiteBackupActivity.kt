/*
 * Hosts the backup and restore settings screen, where preference taps in the nested fragment open
 * dialogs that call DataSettingVM methods. The activity observes that view model's pack and backup
 * results, shows dialogs or toasts and refreshes the fragment's backup-time summaries. Restoring
 * runs in two stages: the fragment opens a file picker with request code 9, then the activity's
 * onActivityResult copies the chosen archive to the cache, unzips it into the data directory and
 * imports the notes file through its presenter. vmSetting is set in onCreate, and the fragment's
 * dialog handlers read it from the activity.
 */
package name.sydalia.think.data.lite

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.util.Date
import name.sydalia.base.entity.ActionResult
import name.sydalia.base.entity.Wrap
import name.sydalia.base.pref.OnBindListener
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppContext
import name.sydalia.think.AppGlobal
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudExportService
import name.sydalia.think.CloudPrefs
import name.sydalia.think.DateHelper
import name.sydalia.think.EventCenter
import name.sydalia.think.ExportHelper
import name.sydalia.think.FileHelper
import name.sydalia.think.FilePicker
import name.sydalia.think.MessageDialog
import name.sydalia.think.R
import name.sydalia.think.StorageManager
import name.sydalia.think.SystemUtils
import name.sydalia.think.TipFragment
import name.sydalia.think.Tracker
import name.sydalia.think.ToastHelper
import name.sydalia.think.ZipUtils
import name.sydalia.think.data.BackupPresenter
import name.sydalia.think.data.DataSettingVM
import name.sydalia.think.data.export.DataListActivity

class LiteBackupActivity : BaseSettingActivity<LiteBackupActivity.SettingFragment>() {

    companion object Launcher {
        /**
         * highKey defaults to an empty string, may be null, and is stored under the extra key
         * "string".
         */
        fun startActivity(context: Context, highKey: String? = "") {
            context.startActivity(Intent(context, LiteBackupActivity::class.java).apply {
                putExtra("string", highKey)
            })
        }
    }

    /**
     * Created in onCreate and used only by parseZipFile to import the unpacked notes; the fragment
     * keeps its own presenter.
     */
    private var presenter: BackupPresenter? = null

    /**
     * Read by the fragment through getVmSettingFromActivity, so any fragment handler that uses it
     * must run after this activity's onCreate has assigned it.
     */
    private lateinit var vmSetting: DataSettingVM

    override val screenTitle: String get() = getString(R.string.title_backup)

    override fun createSettingFragment(): SettingFragment {
        return SettingFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ViewModelProvider hands back the same instance after a configuration change, so results
        // posted to its LiveData are observed again by the recreated activity.
        vmSetting = ViewModelProvider(this).get(DataSettingVM::class.java)
        AppGlobal.bindViewModel(this, vmSetting, this)
        vmSetting.attach(this)
        presenter = BackupPresenter(this)
        observeViewModel()
    }

    private fun observeViewModel() {
        // mData is cast straight to String, so a pack result carrying anything else throws here;
        // the string is used both as the shown path and as the File handed to sendFile.
        vmSetting.packResult.observe(this) { actionResult: ActionResult ->
            currentFragment?.bindHelpEntry()
            val dir = actionResult.mData as String
            MessageDialog.Builder(this)
                .setMessage("笔记已打包至本地目录: $dir")
                .setNeutralButton("复制路径", object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        SystemUtils.copyToClipboard(this@LiteBackupActivity, dir)
                    }
                })
                .setPositiveButton(R.string.action_send_file, object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        vmSetting.sendFile(this@LiteBackupActivity, File(dir))
                        Tracker.event("发送")
                    }
                })
                .addCancelButton()
                .show()
        }
        // Refreshes the backup-time summaries first so the new timestamp is visible when the
        // result message appears.
        vmSetting.backupResult.observe(this) { actionResult: ActionResult ->
            currentFragment?.bindHelpEntry()
            ToastHelper.show(actionResult.msg)
        }
    }

    /**
     * Preference screen for backup actions; every click handler checks readiness or prerequisites
     * before opening a dialog or starting another screen.
     */
    class SettingFragment : BaseSettingActivity.BaseSettingFragment() {

        /**
         * Stays null until createPresenter runs; while null, exportBackup gets no file and shows
         * its failure toast.
         */
        private var presenter: BackupPresenter? = null

        private val setting = AppGlobal.setting()

        /**
         * Each preference is looked up lazily with !!, so the XML chosen by getPreferenceXml must
         * define the key, or the first access throws.
         */
        private val categoryPackage: XCategoryUI by lazy {
            findPreference("pref_category_local")!!
        }

        private val packageToLocal: XPreferenceUI by lazy { findPreference("packageToLocal")!! }

        private val packageFromLocal: XPreferenceUI by lazy { findPreference("packageFromLocal")!! }

        /**
         * Looked up by the key "backupToCloud" even though the field is named for WebDAV.
         */
        private val backupToWebDav: XPreferenceUI by lazy { findPreference("backupToCloud")!! }

        private val recoveryFromWebDav: XPreferenceUI by lazy { findPreference("recoveryFromWebDav")!! }

        private val backupToLocal: XPreferenceUI by lazy { findPreference("backupToLocal")!! }

        private val recoveryFromLocal: XPreferenceUI by lazy { findPreference("recoveryFromLocal")!! }

        /**
         * Shows the toast as a side effect when false is returned, so callers only need to return.
         */
        private fun isCloudConfigured(): Boolean {
            if (!setting.hasCloudAccount()) {
                ToastHelper.show("你还没有配置云盘，请先配置")
                return false
            }
            return true
        }

        /**
         * Throws if the fragment is detached or hosted by another activity, because the cast needs
         * a LiteBackupActivity.
         */
        private fun getVmSettingFromActivity(): DataSettingVM {
            return (activity as LiteBackupActivity).vmSetting
        }

        /**
         * Does nothing until the host is ready and a backup directory is chosen. Both buttons pass
         * the checkbox state, checked by default, as the encrypt flag: the neutral button exports
         * a file and shares it, and the positive one backs up into the backup directory.
         */
        private fun showLocalBackupDialog() {
            if (!host.isReady()) return
            val exportPath = StorageManager.getInstance().backupDir()
            if (exportPath.isNullOrEmpty()) {
                ToastHelper.show("请先选择备份文件夹")
                return
            }
            MessageDialog.Builder(requireContext())
                .setTitle(backupToLocal.title.toString())
                .setMessage("数据将会备份至手机本地目录: ${exportPath}，即使卸载软件，数据也不会丢失。")
                .setCheckBox("加密文件内容", true)
                .setNeutralButton("其他位置", object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        exportBackup(dialog.isChecked())
                        Tracker.event("导出并发送")
                    }
                })
                .setPositiveButton(R.string.action_confirm, object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        getVmSettingFromActivity().backupToLocal(dialog.isChecked())
                    }
                })
                .addCancelButton()
                .show()
        }

        /**
         * Needs a configured cloud account; the message names the target folder from
         * CloudPrefs.folderName().
         */
        private fun showWebDavBackupDialog() {
            if (!isCloudConfigured()) return
            MessageDialog.Builder(requireContext())
                .setTitle(backupToWebDav.title.toString())
                .setMessage("数据将会上传至您的网盘 ${CloudPrefs.folderName()} 文件夹中。")
                .setCheckBox("加密文件内容", true)
                .setPositiveButton(R.string.action_confirm, object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        getVmSettingFromActivity().backupToCloud(dialog.isChecked())
                    }
                })
                .addCancelButton()
                .show()
        }

        private fun showRestoreHelpDialog() {
            MessageDialog.Builder(requireContext())
                .setTitle("关于备份还原")
                .setMessage("inBox 支持将所有笔记数据，包括文字、以及笔记中的图片、视频等打包为压缩包导出，然后在另一个手机上进行恢复。")
                .singleButtonMode()
                .setNeutralButton("了解更多", object : MessageDialog.Listener {
                    override fun onClick(view: View, dialog: MessageDialog) {
                        SystemUtils.openUrl(requireContext(), "https://docs.example/inbox/data_recovery.html")
                    }
                })
                .show()
        }

        /**
         * Posts the automatic local backup event as soon as the prompt opens, before the user
         * confirms or cancels, so current notes are saved before a restore can overwrite them.
         */
        private fun promptRestore() {
            if (!host.isReady()) return
            CloudExportService.post(Wrap.eventAutoLocal("恢复数据之前备份"))
            TipFragment.Builder(requireContext())
                .setTitle("导入备份说明")
                .setMessage("请选择通过 inBox 笔记打包的备份压缩包文件。\n\n如果本地已经有笔记，该操作将会使用备份文件中的笔记覆盖现在的笔记，请确保当前 inBox 笔记中没有有用的笔记。")
                .setNegativeButton(R.string.action_cancel, object : TipFragment.Listener {
                    // Cancelling only dismisses the tip.
                    override fun onClick(view: View, tipFragment: TipFragment) {

                    }
                })
                .setPositiveButton("选择备份文件", object : TipFragment.Listener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        // 9 is the request code handled in onActivityResult
                        FilePicker.open(activity, 9)
                        Tracker.event("选择备份")
                    }
                }).show(requireActivity())
        }

        /**
         * Requires a backup directory to be set, although the message tells the user the package
         * goes to dataDir plus "/Export".
         */
        private fun promptBackup() {
            if (!host.isReady()) return
            val docPaths = StorageManager.getInstance().backupDir()
            val exportPath = "${StorageManager.getInstance().dataDir()}/Export"
            if (docPaths.isNullOrEmpty()) {
                ToastHelper.show("请先选择备份文件夹")
                return
            }
            TipFragment.Builder(requireContext())
                .setTitle("打包备份说明")
                .setMessage("打包后，inBox 笔记的所有数据（包括文字、图片、视频、录音，数据关系表）将会统一打包压缩至手机存储目录: $exportPath。\n\n你可以使用该备份数据，在另一台手机上进行笔记的导入还原。\n\n不要修改压缩包内的文件结构和名称，否则还原数据时，可能不成功。")
                .setHeightRatio(0.5f)
                .setNegativeButton(R.string.action_cancel, object : TipFragment.Listener {
                    override fun onClick(view: View, tipFragment: TipFragment) {

                    }
                })
                .setPositiveButton("开始打包", object : TipFragment.Listener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        getVmSettingFromActivity().packageToLocal()
                    }
                }).show(requireActivity())
        }

        /**
         * A timestamp above zero counts as a past backup and is formatted as epoch milliseconds;
         * zero or less shows the never-backed-up text.
         */
        private fun refreshBackupTimes() {
            if (setting.cloudBackupTime() > 0) {
                backupToWebDav.summary = "最近备份于：${DateHelper.format(Date(setting.lastCloudBackupTime()))}"
            } else {
                backupToWebDav.summary = "还没有备份过"
            }

            if (setting.localBackupTime() > 0L) {
                backupToLocal.summary = "最近备份于：${DateHelper.format(Date(setting.localBackupTime()))}"
            } else {
                backupToLocal.summary = "还没有备份过"
            }
        }

        /**
         * The export runs on the IO dispatcher and the result is handled on Main. Because both
         * coroutines belong to the fragment's lifecycleScope, destroying the fragment cancels the
         * export and skips hiding the loading view.
         */
        fun exportBackup(isEncrypt: Boolean) {
            showLoading("导出中...")
            lifecycleScope.launch(Dispatchers.IO) {
                val file = presenter?.exportToFile(isEncrypt)
                launch(Dispatchers.Main) {
                    hideLoading()
                    if (file != null) {
                        ExportHelper.shareFile(requireContext(), file.absolutePath)
                    } else {
                        ToastHelper.show("导出失败")
                    }
                }
            }
        }

        /**
         * Called from the activity's result observers and from the recoveryFromLocal bind
         * callback, so summaries refresh after each action and the help listener is set once the
         * category view exists.
         */
        fun bindHelpEntry() {
            refreshBackupTimes()
            categoryPackage.setHelpClickListener {
                showRestoreHelpDialog()
                Tracker.event("了解本地备份")
            }
        }

        /**
         * Refreshes on every return to the screen, for example after a backup made in
         * DataListActivity.
         */
        override fun onResume() {
            super.onResume()
            refreshBackupTimes()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            recoveryFromLocal.setOnBindListener(object : OnBindListener {
                override fun onBind() {
                    // Posting defers bindHelpEntry until the current bind pass finishes, when the
                    // category is safe to update.
                    contentView().post {
                        bindHelpEntry()
                    }
                }
            })

            packageToLocal.setOnPreferenceClickListener {
                promptBackup()
                Tracker.event("打包到本地")
                true
            }

            packageFromLocal.setOnPreferenceClickListener {
                promptRestore()
                Tracker.event("从本地包还原")
                true
            }

            backupToLocal.setOnPreferenceClickListener {
                showLocalBackupDialog()
                Tracker.event("备份到本地文件夹")
                true
            }

            // The one-argument start opens the local backup list; the cloud handler below passes
            // false instead.
            recoveryFromLocal.setOnPreferenceClickListener {
                if (host.isReady()) {
                    DataListActivity.start(requireContext())
                    Tracker.event("查看本地备份")
                }
                true
            }

            backupToWebDav.setOnPreferenceClickListener {
                showWebDavBackupDialog()
                Tracker.event("备份到WebDAV")
                true
            }

            // The tracking event is sent even when the host is not ready or no cloud account
            // exists.
            recoveryFromWebDav.setOnPreferenceClickListener {
                if (host.isReady() && isCloudConfigured()) {
                    DataListActivity.start(requireContext(), false)
                }
                Tracker.event("从 WebDAV 还原")
                true
            }
        }

        /**
         * Uses the hosting activity as context, the same as the activity's own presenter.
         */
        override fun createPresenter() {
            presenter = BackupPresenter(requireActivity())
        }

        /**
         * Uses the WebDAV layout only when an account exists and its type is WebDAV; otherwise it
         * falls back to the default layout.
         */
        override fun getPreferenceXml(): Int {
            val cloudAccount = AppGlobal.cloudAccount()
            if (setting.hasCloudAccount() && cloudAccount.cloudType().isWebDAV()) {
                return R.xml.data_backup_recovery_webdav
            }
            return R.xml.data_backup_recovery
        }

    }

    /**
     * Exits early on missing data or a non-OK result; only request code 9 from the restore prompt
     * with a non-null URI goes on to parse.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null) {
            return
        }
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        if (requestCode == 9 && data.data != null) {
            parseZipFile(data)
        }
    }

    /**
     * The loading view stays up until the Main coroutine at the end hides it. GlobalScope keeps
     * the restore running even if this activity is destroyed.
     */
    private fun parseZipFile(intent: Intent) {
        showLoading("恢复数据中，请勿退出...", false)
        GlobalScope.launch(Dispatchers.IO) {

            val dataUri = intent.data
            // A fixed name means each restore overwrites the previous copy in the cache directory.
            val copiedFile = File(AppContext.get().cacheDir, "copied_zip_file.zip")

            FileHelper.copyUriToFile(dataUri, copiedFile)

            // The archive is unpacked straight into the data directory, so its entries replace
            // same-named existing files there.
            val parsePathDir: File = File(StorageManager.getInstance().dataDir())
            parsePathDir.mkdirs()

            ZipUtils.unzip(copiedFile.path, parsePathDir.path)

            // the unpacked archive holds the notes in a file whose name starts with "inBoxData"
            val inBoxDataFile =
                parsePathDir.listFiles()?.find { it.isFile && it.name.startsWith("inBoxData") }

            // listFiles returns null if the directory can't be read, which also ends here with the
            // failure toast.
            if (inBoxDataFile == null) {
                GlobalScope.launch(Dispatchers.Main) {
                    hideLoading()
                    ToastHelper.show("恢复失败，请检查 Document 中是否存在 inBoxData 文件")
                }
                // Leaves the IO coroutine so no import is attempted.
                return@launch
            }

            presenter?.importFrom(inBoxDataFile)

            GlobalScope.launch(Dispatchers.Main) {
                hideLoading()
                // Broadcasts the import action after the import call returns so other screens can
                // reload notes.
                EventCenter.send("name.sydalia.action.import")
                ToastHelper.show("数据已恢复成功")
            }
        }
    }
}
