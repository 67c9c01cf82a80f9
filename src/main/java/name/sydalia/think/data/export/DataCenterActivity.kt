/*
 * Shows the data-center settings screen and sends each incoming key to the screen that owns it.
 * launch offers a key to DataStorageActivity first, then to DataMaintenanceActivity, and opens
 * this activity only when neither accepts it. onCreate repeats those checks, then scrolls to the
 * matching preference and may click it. The nested SettingFragment links each preference row to
 * another screen, or to a cache cleanup that runs on the IO dispatcher and reports counts in a
 * toast. A BackupViewModel is set up in onCreate, and its results show as a toast or a dialog;
 * onResume and refreshSettings redraw the fragment through refreshUi.
 */
package name.sydalia.think.data.export

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.text.TextUtils
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppServices
import name.sydalia.think.AppFiles
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudConfig
import name.sydalia.think.FileUtils
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.SafDocumentResolver
import name.sydalia.think.SyncStatus
import name.sydalia.think.ToastUtils
import name.sydalia.think.activity.DiagnosticActivity
import name.sydalia.think.data.DataMaintenanceActivity
import name.sydalia.think.data.DataStorageActivity
import name.sydalia.think.data.OperatorLogActivity
import name.sydalia.think.data.cloud.ImportNoteActivity
import name.sydalia.think.data.lite.LocalBackupActivity
import name.sydalia.think.data.summary.DataSummaryActivity
import name.sydalia.think.BackupViewModel

class DataCenterActivity : BaseSettingActivity<DataCenterActivity.SettingFragment>() {

    companion object {
        fun start(context: Context, string: String? = "") = launch(context, string)

        /**
         * DataStorageActivity is checked first, so a key that both screens know opens the storage
         * screen. A null or empty key falls through to this activity with that value in the
         * "string" extra; for example, launch(ctx) stores "" and onCreate then highlights nothing.
         */
        fun launch(context: Context, string: String? = "") {
            if (DataStorageActivity.isKnownKey(string)) {
                DataStorageActivity.start(context, string)
                return
            }
            if (DataMaintenanceActivity.isKnownKey(string)) {
                DataMaintenanceActivity.start(context, string)
                return
            }
            val launch = Intent(context, DataCenterActivity::class.java)
            launch.putExtra("string", string)
            context.startActivity(launch)
        }
    }

    /**
     * Assigned in onCreate before observeBackupResult uses it; reading it any earlier throws
     * because it is lateinit.
     */
    private lateinit var vmSetting: BackupViewModel

    override fun getToolbarTitle(): String {
        return getString(R.string.data_center_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        vmSetting = ViewModelProvider(this).get(BackupViewModel::class.java)
        AppServices.bindViewModel(this,  vmSetting, this)

        // The view model is bound and set up before the observer below is attached to its backup
        // result.
        vmSetting.setup(this)

        observeBackupResult()

        val string = intent.getStringExtra("string")

        // Repeats the routing from launch for intents that reach this activity without going
        // through it. The activity hands off and finishes, so only the target screen stays on the
        // back stack.
        if (DataStorageActivity.isKnownKey(string)) {
            DataStorageActivity.start(this, string)
            finish()
            return
        }

        if (DataMaintenanceActivity.isKnownKey(string)) {
            DataMaintenanceActivity.start(this, string)
            finish()
            return
        }

        if (!string.isNullOrEmpty()) {
            // The 600 ms delay gives the fragment time to attach and inflate its preferences
            // before they are looked up. If getFragment() still returns null, nothing is
            // highlighted.
            Handler().postDelayed({ getFragment()?.highlightPreference(string) }, 600)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_data, menu)
        return true
    }

    /**
     * The guide item opens a page and logs an event. Every item, handled here or not, is still
     * passed to super, whose return value is what this method returns.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_guide -> {
                KeyboardUtils.openUrl(this, "https://docs.example/inbox/data_storage_guide.html")
                Analytics.onEvent("guideDoc")
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun createFragment(): SettingFragment {
        return SettingFragment()
    }

    private fun observeBackupResult() {
        vmSetting.getBackupResult().observe(this) {
            // A failed result only shows its message. A successful one shows the path from
            // getMData() and can copy it to the clipboard.
            if (!it.isSuccess()) {
                ToastUtils.show(it.getMsg())
                return@observe
            }
            // The whole result goes to CopyPathClickListener, not just the path string shown in
            // the message.
            MaterialDialog.DialogBuilder(this)
                .title(vmSetting.getString(R.string.data_center_backup_zip_success_title))
                .message(getString(R.string.data_center_backup_zip_success_msg, "${it.getMData()}"))
                .positiveText(vmSetting.getString(R.string.data_center_copy_path), CopyPathClickListener(this, it))
                .withCancel().show()
        }
    }

    class SettingFragment : BaseSettingActivity.BasePreferenceFragment() {


        /**
         * Fetched once when the fragment is constructed, then reused by every updateLocalStorageUi
         * call.
         */
        private val storageConfig = AppServices.getCloudConfig()

        override fun onSetupComplete() {
        }

        override fun getPreferenceXml(): Int {
            return R.xml.data_center
        }

        /**
         * Scrolls first, then waits 500 ms before navigateToSetting runs. Only the sync and
         * maintenance keys lead to a click; any other key is just scrolled to.
         */
        fun highlightPreference(key: String?) {
            if (key.isNullOrEmpty()) {
                return
            }

            scrollToPreference(key)
            getListView().postDelayed({ navigateToSetting(key) }, 500)
        }

        /**
         * Click handlers are set once each time the view is created, while refreshUi only sets the
         * category tip and updates state. Each handler returns true so the click counts as
         * consumed.
         */
        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)

            getSyncPreference().setOnPreferenceClickListener {
                DataStorageActivity.start(requireContext()); true
            }
            getSafMigrationPreference().setOnPreferenceClickListener {
                // Unlike the plain maintenance row below, this row passes a fixed key to
                // DataMaintenanceActivity.start.
                DataMaintenanceActivity.start(requireContext(), "key_migrate_and_fix"); true
            }
            getMaintenancePreference().setOnPreferenceClickListener {
                DataMaintenanceActivity.start(requireContext()); true
            }
            getBackupRestorePreference().setOnPreferenceClickListener {
                LocalBackupActivity.launch(requireContext()); true
            }
            getExportPreference().setOnPreferenceClickListener {
                ExportActivity.start(requireContext()); true
            }
            getImportPreference().setOnPreferenceClickListener {
                ImportNoteActivity.launch(requireContext()); true
            }
            getDataStatisticsPreference().setOnPreferenceClickListener {
                DataSummaryActivity.start(requireContext()); true
            }
            getOperatorLogPreference().setOnPreferenceClickListener {
                OperatorLogActivity.startActivity(requireContext()); true
            }
            getCleanCachePreference().setOnPreferenceClickListener {
                showCleanCacheDialog(); true
            }
            getDiagnosticPreference().setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), DiagnosticActivity::class.java))
                true
            }
        }

        /**
         * Runs from onResume and refreshSettings, so the sync summary is read again from
         * SyncStatus each time the screen returns to the front.
         */
        fun refreshUi() {

            getWebDavCategory().setOnTipClickListener {
                showStorageAbout()
                Analytics.onEvent("打开数据存储顶部提示")
            }

            getSyncPreference().summary = SyncStatus.summary()

            updateLocalStorageUi()
        }

        /**
         * The migration row shows only when external storage is on and a SAF URI is stored. A null
         * or empty URI hides it even with external storage on.
         */
        private fun updateLocalStorageUi() {
            val safUri = storageConfig.getSafUri()

            if (storageConfig.isExternalStorage && !TextUtils.isEmpty(safUri)) {
                getSafMigrationPreference().showRow(true)
                Logger.tag("DataCloudCenterActivity").d("updateLocalStorageUI: 外部存储（SAF已配置），显示迁移提示")
            } else {
                getSafMigrationPreference().showRow(false)
                Logger.tag("DataCloudCenterActivity").d("updateLocalStorageUI: 内部存储")
            }
        }

        /**
         * Cleanup starts only from the confirm button; cancelling leaves every file in place.
         */
        private fun showCleanCacheDialog() {
            MaterialDialog.DialogBuilder(requireContext())
                .title(getString(R.string.data_center_clean_cache_dialog_title))
                .message(getString(R.string.data_center_clean_cache_dialog_msg))
                .positiveRes(R.string.action_confirm, object : MaterialDialog.OnClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        performCleanup()
                    }
                })
                .withCancel()
                .build()
                .show()
        }

        private fun performCleanup() {
            // All file work runs on the IO dispatcher. Only the toast is posted back to Main. The
            // message is read through the app's context, which outlives this fragment.
            val appContext = requireContext().applicationContext
            lifecycleScope.launch(Dispatchers.IO) {
                val exportFileResult = cleanupExportFiles()
                val exportDocResult = cleanupExportDocuments()
                val tempFileResult = AppFiles.getInstance().clearTempFiles()
                val pictureCount = countPictureFiles()
                val internalCacheCount = clearInternalCache()
                val externalCacheCount = clearExternalCache()
                cleanupBackupZips()

                // Only the two export results are summed. For example, 3 private zips with 2
                // deleted plus 1 SAF zip with 0 deleted gives found 4 and deleted 2. Temp files
                // report the second element of their pair, and the other counts go into the
                // message as they are.
                val totalFound = exportFileResult.first + exportDocResult.first
                val totalDeleted = exportFileResult.second + exportDocResult.second
                val resultMsg = appContext.getString(
                    R.string.data_center_cleanup_result_msg,
                    totalFound,
                    totalDeleted,
                    tempFileResult.second,
                    pictureCount,
                    internalCacheCount,
                    externalCacheCount
                )

                // Started in the fragment's lifecycleScope, so no toast is shown if that scope is
                // cancelled before this point.
                lifecycleScope.launch(Dispatchers.Main) {
                    ToastUtils.show(resultMsg)
                }
            }
        }

        /**
         * Returns a pair of zips found and zips deleted for the Export folder under the app root.
         * Only the most recently modified zip is kept: zips modified at 10, 30 and 20 keep the one
         * at 30 and try to delete the other two. Zero or one zip deletes nothing, and any
         * exception reports (0, 0).
         */
        private fun cleanupExportFiles(): Pair<Int, Int> {
            return try {
                val filePath = AppFiles.getInstance().getRootDir()
                val exportDir = File(filePath, "Export")
                if (!exportDir.exists() || !exportDir.isDirectory) {
                    return Pair(0, 0)
                }
                val files = exportDir.listFiles()?.filter {
                    it.isFile && it.name.endsWith(".zip", true)
                } ?: return Pair(0, 0)
                if (files.size <= 1) {
                    return Pair(files.size, 0)
                }
                // Keep the first zip after sorting, delete the rest
                val toDelete = files.sortedByDescending { it.lastModified() }.drop(1)
                var deletedCount = 0
                toDelete.forEach {
                    if (it.delete()) {
                        deletedCount++
                    }
                }
                // The found count includes the zip that is kept, so a full success reports found
                // equal to deleted plus one.
                Pair(files.size, deletedCount)
            } catch (e: Exception) {
                Pair(0, 0)
            }
        }

        /**
         * Applies the same keep-the-newest rule to the Export folder inside the SAF root from
         * AppSettings.getSafFolder(). Without SAF permission, or when that folder is absent, it
         * reports (0, 0).
         */
        private fun cleanupExportDocuments(): Pair<Int, Int> {
            return try {
                val config = CloudConfig()
                if (!SafDocumentResolver.hasPermission(config)) {
                    return Pair(0, 0)
                }
                val context = requireContext()
                val root = SafDocumentResolver.getRoot(context, config, AppSettings.getSafFolder())
                val exportDir = SafDocumentResolver.findDir(root, "Export") ?: return Pair(0, 0)
                val files = exportDir.listFiles()?.filter {
                    it.isFile && (it.name?.endsWith(".zip", true) == true)
                } ?: return Pair(0, 0)
                if (files.size <= 1) {
                    return Pair(files.size, 0)
                }
                val toDelete = files.sortedByDescending { it.lastModified() }.drop(1)
                var deletedCount = 0
                toDelete.forEach {
                    // Each delete is guarded on its own, so one failing document does not stop the
                    // rest or lose the count so far.
                    try {
                        if (it.delete()) {
                            deletedCount++
                        }
                    } catch (_: Throwable) {
                    }
                }
                Pair(files.size, deletedCount)
            } catch (e: Exception) {
                Pair(0, 0)
            }
        }

        /**
         * Deletes only plain files in cacheDir named copied_zip_file.zip or starting with
         * inBox_backup_; directories and other files stay. An exception keeps the count reached
         * before it.
         */
        private fun cleanupBackupZips(): Int {
            var deletedCount = 0
            try {
                val cacheDir = requireContext().cacheDir
                cacheDir.listFiles()?.forEach {
                    if (it.isFile && (it.name == "copied_zip_file.zip" || it.name.startsWith("inBox_backup_"))) {
                        if (it.delete()) {
                            deletedCount++
                        }
                    }
                }
            } catch (e: Exception) {
            }
            return deletedCount
        }

        /**
         * Runs FileUtils.cleanPictureCache first, then counts the entries left in the external
         * Pictures directory. The number is what remains, not what was removed, and a missing
         * directory gives 0.
         */
        private fun countPictureFiles(): Int {
            return try {
                val context = requireContext()
                FileUtils.cleanPictureCache(context)
                val picDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
                picDir?.listFiles()?.size ?: 0
            } catch (e: Exception) {
                0
            }
        }

        /**
         * Counts every top-level entry in cacheDir whether or not its delete succeeded. A
         * directory counts as one, however many files it held.
         */
        private fun clearInternalCache(): Int {
            var deletedCount = 0
            try {
                val cacheDir = requireContext().cacheDir
                cacheDir.listFiles()?.forEach {
                    if (it.isDirectory) {
                        FileUtils.deleteDirectory(it)
                    } else {
                        it.delete()
                    }
                    deletedCount++
                }
            } catch (e: Exception) {
            }
            return deletedCount
        }

        private fun clearExternalCache(): Int {
            var deletedCount = 0
            try {
                // externalCacheDir is null when shared storage is unavailable, and then nothing is
                // touched and 0 is returned. Entries are counted the same way as in
                // clearInternalCache.
                val externalCache = requireContext().externalCacheDir ?: return 0
                externalCache.listFiles()?.forEach {
                    if (it.isDirectory) {
                        FileUtils.deleteDirectory(it)
                    } else {
                        it.delete()
                    }
                    deletedCount++
                }
            } catch (e: Exception) {
            }
            return deletedCount
        }

        /**
         * Any other key has only been scrolled to by highlightPreference and gets no click.
         */
        private fun navigateToSetting(key: String) {
            when (key) {
                "key_data_storage_sync" -> getSyncPreference().performClick()
                "key_advanced_data_maintenance" -> getMaintenancePreference().performClick()
            }
        }

        private fun showStorageAbout() {
            MaterialDialog.DialogBuilder(requireContext())
                .title(getString(R.string.data_center_about_storage_title))
                .message(getString(R.string.data_center_about_storage_msg))
                .singleButton()
                .show()
        }

        /**
         * These lookups run on each use, after the preferences XML is inflated. A key missing from
         * R.xml.data_center fails on the !!, and a wrong preference type fails on the cast.
         */
        private fun getDiagnosticPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_diagnostic")!!
        }

        private fun getCleanCachePreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_clean_cache")!!
        }

        private fun getWebDavCategory(): XCategoryUI {
            return findPreference<XCategoryUI>("categoryWebDav")!!
        }

        private fun getMaintenancePreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_advanced_data_maintenance")!!
        }

        private fun getSyncPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_data_storage_sync")!!
        }

        private fun getExportPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_export_note")!!
        }

        private fun getImportPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_import_data")!!
        }

        private fun getDataStatisticsPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_data_statistics")!!
        }

        private fun getSafMigrationPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("safMigrationHint")!!
        }

        private fun getBackupRestorePreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_backup_restore")!!
        }

        private fun getOperatorLogPreference(): XPreferenceUI {
            return findPreference<XPreferenceUI>("key_operator_log")!!
        }
    }

    /**
     * Both hooks reach the fragment through getFragment(), which may be null before it is
     * attached; in that case the refresh is skipped.
     */
    override fun refreshSettings() {
        super.refreshSettings()
        getFragment()?.refreshUi()
    }

    override fun onResume() {
        super.onResume()
        getFragment()?.refreshUi()
    }

    override fun getPageTitle(): String {
        return getString(R.string.data_center_title)
    }
}
