/*
 * Runs the backup and restore settings screen. The activity owns a BackupViewModel and a
 * BackupRestorer, and the nested SettingFragment connects each preference to a dialog or to
 * another screen. Backups to a local folder or to WebDAV are started through the view model. The
 * activity observes its success and error LiveData to refresh the fragment's backup times and to
 * show a result dialog or a toast. Picked directories and backup files come back through
 * onActivityResult, matched by the request codes 15 and 9 that the fragment passes to FilePicker.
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
import name.sydalia.base.entity.Wrap
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BackupHelper
import name.sydalia.think.BackupRestorer
import name.sydalia.think.BackupViewModel
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.Callback
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.DateUtils
import name.sydalia.think.EventLogger
import name.sydalia.think.FilePicker
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.TipFragment
import name.sydalia.think.ToastUtils
import name.sydalia.think.data.export.DataListActivity
import java.util.Date

/**
 * Activity side of the screen: it supplies the SettingFragment and the title, and holds the view
 * model and the restorer that the fragment and the restore action reach through this instance.
 */
class LocalBackupActivity : BaseSettingActivity<LocalBackupActivity.SettingFragment>() {

    companion object {

        /**
         * Starts this screen with json stored under the "string" extra; json defaults to an empty
         * string and may also be null.
         */
        fun  launch(context: Context, json: String? = "") {
            val intent = Intent(context, LocalBackupActivity::class.java)
            intent.putExtra("string",json)
            context.startActivity(intent)
        }
    }

    override fun createSettingFragment(): SettingFragment {
        return SettingFragment()
    }

    override fun getTitleText(): String {
        return getString(R.string.title_backup)
    }

    // View模型
    internal lateinit var vmSetting: BackupViewModel
    /**
     * Separate from the fragment's own backupRestorer, which the fragment creates in
     * initLoadingDialog.
     */
    internal var backupRestorer: BackupRestorer? = null


    // 观察VM的数据
    private fun observeViewModel() {
        // 观察成功的数据
        vmSetting.successData.observe(this) {
            // Runs before the dialog is built, so the fragment's summaries update whichever button
            // is pressed; a null fragment only skips the refresh.
            currentFragment()?.refreshBackupState()
            // The success payload must be a String path, or the cast throws ClassCastException;
            // the same path feeds both the copy button and the send button.
            val filePath = it.mData as String
            val fileName = KeyboardUtils.fileName(filePath)
            // 文件已打包
            MaterialDialog.DialogBuilder(this)
                .message("笔记已打包至本地目录: $fileName")
                .neutral("复制路径", object : MaterialDialog.ClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        KeyboardUtils.copyToClipboard(this@LocalBackupActivity, filePath)
                    }
                })
                .positive(R.string.action_send_file, SendPathClickListener(filePath, this))
                .create().show()
        }
        // 观察失败的数据
        vmSetting.errorData.observe(this) {
            // Errors also refresh the summaries, then show the message carried by the error object
            // as a toast.
            currentFragment()?.refreshBackupState()
            ToastUtils.show(it.msg)
        }
    }

    // 还原备份数据
    private fun restoreBackup(data: Intent) {
        // The loading dialog is shown on the main thread before the restore work moves to the IO
        // dispatcher.
        showLoading("恢复数据中，请勿退出...",false)
        // GlobalScope is not cancelled when the activity finishes, so the restore keeps running if
        // the user leaves. If onCreate has not yet set backupRestorer, nothing is restored.
        GlobalScope.launch(Dispatchers.IO) {
            BackupZipRestoreAction(data, this@LocalBackupActivity).run()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode,data)
        // A missing Intent or any result other than RESULT_OK ends here, before the request code
        // is checked.
        if (data == null) return
        if (resultCode != Activity.RESULT_OK) return
        // Code 9 comes from the file picker in showRestoreDialog and code 15 from the directory
        // picker in showPackDialog; a result without a Uri is ignored in either case.
        if (requestCode == 9 && data.data != null) {
            restoreBackup(data)
        } else if (requestCode == 15 && data.data != null) {
            val backupDirectoryUri = data.data!!
            try {
                // Asks for persistable read and write access so the chosen folder stays usable
                // across restarts; if this throws, the Uri is still passed to the view model.
                contentResolver.takePersistableUriPermission(
                    backupDirectoryUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                )
            } catch (e: Exception) {
            }
            vmSetting.setSelectedUri(backupDirectoryUri)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this activity, so the view model survives configuration changes and is the
        // same instance the fragment reads through requireVmSetting; vmSetting is lateinit and has
        // to be set before the fragment uses it.
        vmSetting = ViewModelProvider(this).get(BackupViewModel::class.java)
        AppServices.attach(this,vmSetting,this)
        vmSetting.attachActivity(this)

        backupRestorer = BackupRestorer(this)
        // The observers use this activity as their lifecycle owner, so they stop when it is
        // destroyed.
        observeViewModel()
    }

    // 设置页
    class SettingFragment : BaseSettingActivity.BasePreferenceFragment() {

        /**
         * Set in initLoadingDialog from the host activity and read by exportAndShare.
         */
        private var backupRestorer: BackupRestorer? = null

        /**
         * Each preference lookup is lazy and ends in !!, so a key missing from the inflated XML
         * throws NullPointerException when it is first used.
         */
        private val categoryLocal by lazy {
            findPreference<XCategoryUI>("pref_category_local")!!
        }

        // 打包到本地
        private val packageToLocalPref by lazy {
            findPreference<XPreferenceUI>("packageToLocal")!!
        }

        // 从本地包还原
        private val packageFromLocalPref by lazy {
            findPreference<XPreferenceUI>("packageFromLocal")!!
        }


        // 云盘的配置
        private val cloudConfig: CloudConfig = AppServices.cloudConfig()

        // 备份到云盘
        private val backupToCloudPref by lazy {
            findPreference<XPreferenceUI>("backupToCloud")!!
        }
        // 从 WebDAV 还原
        private val recoveryFromWebDavPref by lazy {
            findPreference<XPreferenceUI>("recoveryFromWebDav")!!
        }

        // 备份到本地文件夹
        private val backupToLocalPref by lazy {
            findPreference<XPreferenceUI>("backupToLocal")!!
        }


        // 查看本地备份
        private val recoveryFromLocalPref by lazy {
            findPreference<XPreferenceUI>("recoveryFromLocal")!!
        }

        private fun requireVmSetting(): BackupViewModel {
            // Valid only while the fragment is attached to a LocalBackupActivity whose onCreate
            // has already run; otherwise the cast or the lateinit read throws.
            return (activity as LocalBackupActivity).vmSetting
        }

        // 检查云盘是否已经配置
        private fun isCloudConfigured(): Boolean {
            // Returns false after prompting the user to set up cloud storage, so callers can
            // return at once.
            if (!cloudConfig.isConfigured()) {
                ToastUtils.show("你还没有配置云盘，请先配置")
                return false
            }
            return true
        }

        // 备份本地弹窗
        private fun showBackupToLocalDialog() {
            // A null or empty backup directory stops here with a prompt to choose a folder first,
            // and no dialog is built.
            val backupDirectory = BackupHelper.getInstance().getBackupDirectory()
            if (backupDirectory.isNullOrEmpty()) {
                ToastUtils.show("请先选择备份文件夹")
                return
            }
            // The two messages differ only in their warning: when isPersistent is true they say
            // the data survives uninstalling, otherwise they recommend a cloud backup.
            val message = if (cloudConfig.isPersistent()) {
                "笔记数据将会备份至手机本地目录: ${backupDirectory}，即使卸载软件，数据也不会丢失。\n\n只会将笔记文本数据格式化为一个文本文件，不打包本地图片、附件等文件"
            } else {
                "笔记数据将会备份至手机本地目录: ${backupDirectory}，卸载软件后，数据将丢失，建议配置云备份，更安全。\n\n只会将笔记文本数据格式化为一个文本文件，不打包本地图片、附件等文件"
            }
            // The encrypt checkbox starts checked, and both buttons read dialog.isChecked when
            // clicked; the neutral button exports and shares the file instead of writing it to the
            // configured folder.
            MaterialDialog.DialogBuilder(requireContext())
                .title(backupToLocalPref.title.toString())
                .message(message)
                .checkBox("加密文件内容",true)
                .neutral(
                    "其他位置",
                    object : MaterialDialog.ClickListener {
                        override fun onClick(view: View, dialog: MaterialDialog) {
                            exportAndShare(dialog.isChecked)
                            Analytics.track("导出并发送")
                        }
                    }
                )
                .positive(
                    R.string.action_confirm,
                    object : MaterialDialog.ClickListener {
                        override fun onClick(view: View, dialog: MaterialDialog) {
                            requireVmSetting().backupToLocal(isCheck = dialog.isChecked)
                        }
                    }
                )
                .create()
                .show()
        }

        // 备份到WebDAV云盘的弹窗
        private fun showBackupToWebDavDialog() {
            // Returns early when no cloud is configured; the message names the folder from
            // AppSettings.cloudPath.
            if (!isCloudConfigured()) return
            MaterialDialog.DialogBuilder(requireContext())
                .title(backupToCloudPref.title.toString())
                .message("数据将会上传至您的网盘 ${AppSettings.cloudPath()} 文件夹中。")
                .checkBox("加密文件内容",true)
                .positive(
                    R.string.action_confirm,
                    object : MaterialDialog.ClickListener {
                        override fun onClick(view: View, dialog: MaterialDialog) {
                            requireVmSetting().backupToWebDav(isCheck = dialog.isChecked)
                        }
                    }
                ).create()
                .show()
        }

        // 关于备份还原的弹窗
        private fun showAboutRestoreDialog() {
            val context = requireContext()
            // This dialog has no positive button, only a neutral one that opens a help page
            // through KeyboardUtils.openUrl.
            MaterialDialog.DialogBuilder(context)
                .title("关于备份还原")
                .message("inBox 支持将所有笔记数据，包括文字、以及笔记中的图片、视频等打包为压缩包导出，然后在另一个手机上进行恢复。")
                .linkify()
                .neutral("了解更多", object : MaterialDialog.ClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        KeyboardUtils.openUrl(
                            requireContext(),
                            "https://docs.example/inbox/data_recovery.html"
                        )
                    }
                })
                .show()
        }

        // 展示导出的弹窗
        private fun showPackDialog() {
            val context = requireContext()
            MaterialDialog.DialogBuilder(context)
                .title("打包备份到外部目录")
                .message("将把 inBox 全部数据（文字、图片、视频、录音及关系）打包为压缩包。\n\n请选择一个外部目录进行保存。打包完成后可在该目录中找到压缩包用于迁移/备份。\n\n请勿修改压缩包结构，否则可能无法还原。")
                .negative("选择导出目录", object : MaterialDialog.ClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        // Request code 15 routes the picked directory to onActivityResult, which
                        // stores it on the view model.
                        FilePicker.selectDirectory(activity, 15)
                        Analytics.track("选择导出目录")
                    }
                })
                .create()
                .show()
        }

        // 展示还原的弹窗
        private fun showRestoreDialog() {
            // 还原数据之前先自动备份
            EventLogger.log(Wrap.eventAutoLocal("恢复数据之前备份"))
            val context = requireContext()
            TipFragment.Builder(context)
                .title("导入备份说明")
                .message("请选择 inBox 打包的备份压缩包。\n\n导入会覆盖当前本地数据，请先确认已备份当前数据。")
                .negative(R.string.action_cancel, EmptyTipClickListener())
                .positive("选择备份文件", object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        // Request code 9 routes the chosen file to onActivityResult, which calls
                        // restoreBackup.
                        FilePicker.selectTextFile(
                            activity,
                            9
                        )
                        Analytics.track("选择备份")
                    }
                }).show(requireActivity())
        }

        // 刷新备份的时间状态
        private fun refreshBackupTimes() {
            // 云备份
            if (cloudConfig.getLastCloudBackup() > 0) {
                // Any positive last-backup value counts as a recorded backup; zero or a negative
                // value shows the never-backed-up summary.
                backupToCloudPref.setSummaryText("最近备份于：" + DateUtils.format(Date(cloudConfig.getLastCloudBackupMillis())))
            } else {
                backupToCloudPref.setSummaryText("还没有备份过")
            }
            // 本地备份
            if (cloudConfig.getLastLocalBackup() > 0) {
                backupToLocalPref.setSummaryText("最近备份于：" + DateUtils.format(Date(cloudConfig.getLastLocalBackup())))
            } else {
                backupToLocalPref.setSummaryText("还没有备份过")
            }
        }

        // 导出并分享
        fun exportAndShare(isEncrypt: Boolean) {
            // The loading dialog appears on the main thread before the backup file is built off
            // it.
            showLoading("导出中...")
            // The file is built on IO, then loading is hidden on Main in every case while the screen
            // is open; once it is closed, nothing is shared. A null file means nothing is shared,
            // either because initLoadingDialog has not run or because createBackupFile returned null.
            lifecycleScope.launch(Dispatchers.IO) {
                val file = backupRestorer?.createBackupFile(isEncrypt)
                // This nested launch is a child of the IO coroutine inside lifecycleScope, so it
                // is cancelled along with it and only switches the UI work back to Main.
                launch(Dispatchers.Main) {
                    ExportShareAction(this@SettingFragment, file).run()
                }
            }
        }


        // 刷新备份状态
        fun refreshBackupState() {
            // Called by the activity's observers and by the recovery-list callback; besides the
            // times, it re-registers the about handler on the local category each time.
            refreshBackupTimes()
            categoryLocal.setOnAboutClick {
                showAboutRestoreDialog()
                Analytics.track("了解本地备份")
            }
        }

        override fun onResume() {
            super.onResume()
            // Re-reads both backup times on every resume, so backups recorded while the screen was
            // in the background are shown.
            refreshBackupTimes()
        }

        // 设置页使用的 xml
        override fun getPreferenceXml(): Int {
            val cloudSettings: CloudSettings = AppServices.cloudSettings()
            // The WebDAV layout is used only when a cloud is configured and the current cloud
            // settings are WebDAV; in any other case the plain layout is used.
            return if (cloudConfig.isConfigured() && cloudSettings.getCurrentSettings().isWebDAV()) {
                R.xml.data_backup_recovery_webdav
            } else {
                R.xml.data_backup_recovery
            }
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The callback posts refreshBackupState to the host handler instead of calling it
            // directly, so the refresh runs later on that handler's thread.
            recoveryFromLocalPref.setCallback(object :Callback {
                override fun onCallback() {
                   hostHandler().post {
                       refreshBackupState()
                   }
                }
            })
            // 导出本地
            packageToLocalPref.setOnPreferenceClickListener {
                showPackDialog()
                Analytics.track("打包到本地")
                true
            }
            // 导入本地文件
            packageFromLocalPref.setOnPreferenceClickListener {
                showRestoreDialog()
                Analytics.track("从本地包还原")
                true
            }
            // 备份到本地文件夹
            backupToLocalPref.setOnPreferenceClickListener {
                showBackupToLocalDialog()
                Analytics.track("备份到本地文件夹")
                true
            }
            // 查看本地列表
            recoveryFromLocalPref.setOnPreferenceClickListener {
                DataListActivity.start(requireContext())
                Analytics.track("查看本地备份")
                true
            }
            // 备份到WebDAV云盘的弹窗
            backupToCloudPref.setOnPreferenceClickListener {
                showBackupToWebDavDialog()
                Analytics.track("备份到WebDAV")
                true
            }
            // 恢复数据
            recoveryFromWebDavPref.setOnPreferenceClickListener {
                // Opens the backup list with false, while the local list below
                // recoveryFromLocalPref relies on the default argument.
                DataListActivity.start(requireContext(),false)
                Analytics.track("从 WebDAV 还原")
                true
            }

        }

        /**
         * Overridden to create the fragment's restorer from the host activity, not to build a
         * dialog.
         */
        override fun initLoadingDialog() {
            backupRestorer = BackupRestorer(requireActivity())
        }
    }


}
