/*
 * Hosts a settings screen with four data maintenance actions: opening the migration screen,
 * resetting sync state, running a storage migration job, and re-granting a storage folder
 * permission. start() resolves a preference key and passes it in the "string" extra. onCreate
 * hands that key to the fragment after a delay, and the fragment clicks the matching preference.
 * Each click opens a confirmation dialog. Confirmed work runs off the main thread through
 * GlobalScope, WorkManager or lifecycleScope, and its result comes back on the main thread as a
 * toast or dialog. Request code 16 links the folder picker launched by showSafFixDialog to
 * onActivityResult.
 */
package name.sydalia.think.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.view.View
import androidx.lifecycle.lifecycleScope
import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppDatabase
import name.sydalia.think.AppDialog
import name.sydalia.think.AppServices
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BlockRepository
import name.sydalia.think.CloudConfig
import name.sydalia.think.FilePicker
import name.sydalia.think.LogUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.MigrationResult
import name.sydalia.think.NoteIdGenerator
import name.sydalia.think.R
import name.sydalia.think.SafPermissionFixer
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.sync.migration.MigrationActivity
import name.sydalia.think.sync.queue.SyncQueueManager
import name.sydalia.think.sync.storage.StorageMigrationWorker

class DataMaintenanceActivity :
    BaseSettingActivity<DataMaintenanceActivity.SettingFragment>() {

    /**
     * A missing or empty "string" extra posts nothing. Otherwise settingFragment is read only when
     * the 600 ms delay ends, so a null fragment at that moment just skips the key.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val key = intent.getStringExtra("string")
        if (!key.isNullOrEmpty()) {
            Handler().postDelayed({ settingFragment?.onPendingKey(key) }, 600L)
        }
    }

    override fun getTitleText(): String =
        getString(R.string.data_maintenance_title)

    override fun createSettingFragment(): SettingFragment = SettingFragment()

    /** Preference screen of [DataMaintenanceActivity]. */
    class SettingFragment : BaseSettingActivity.BasePreferenceFragment() {

        // Each preference is looked up on first use, in onCreatePreferences or runPendingAction,
        // and the !! throws if its key is missing from R.xml.data_maintenance.
        private val migrationPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("key_data_migration")!!
        }

        private val clearSyncPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("key_clear_sync_status")!!
        }

        private val fixPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("key_migrate_and_fix")!!
        }

        private val safPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>("key_saf_permission_fix")!!
        }

        /** Handles a key passed in through the launching intent. */
        fun onPendingKey(rawKey: String?) {
            // start() already resolved the key, and resolving again gives the same result:
            // "key_advanced_data_maintenance" becomes "key_data_migration", while null and "" stop
            // here.
            val key = resolveKey(rawKey)
            if (key.isEmpty()) return
            // The click comes 500 ms after this call, so a key from the intent opens its flow
            // about 1100 ms (600 + 500) after onCreate.
            dispatchPending(key)
            // Open the matching flow after a short delay.
            handler.postDelayed({ runPendingAction(key) }, 500L)
        }

        // Every listener returns true to mark the click handled; the migration preference opens
        // MigrationActivity directly, while the other three first show a dialog.
        override fun onCreatePreferences() {
            migrationPref.setOnPreferenceClickListener {
                startActivity(Intent(requireContext(), MigrationActivity::class.java))
                true
            }
            clearSyncPref.setOnPreferenceClickListener {
                showResetConfirm()
                true
            }
            fixPref.setOnPreferenceClickListener {
                showFixDialog()
                true
            }
            safPref.setOnPreferenceClickListener {
                showSafFixDialog()
                true
            }
        }

        override fun getPreferenceXml(): Int = R.xml.data_maintenance

        // Only these three keys lead to a click; "key_saf_permission_fix" and any other key fall
        // through the when and open nothing.
        private fun runPendingAction(key: String) {
            when (key) {
                "key_data_migration" -> migrationPref.performClick()
                "key_clear_sync_status" -> clearSyncPref.performClick()
                "key_migrate_and_fix" -> fixPref.performClick()
            }
        }

        // ---- Action 2: clear sync status -------------------------------

        private fun showResetConfirm() {
            // The checkbox starts unchecked, and its state is read only when the positive button
            // is pressed; cancelling does nothing.
            MaterialDialog.DialogBuilder(requireContext())
                .title(R.string.data_maintenance_reset_title)
                .content(getString(R.string.data_maintenance_reset_msg))
                .checkBoxPrompt(getString(R.string.data_maintenance_reset_check_tip), false)
                .positiveText(R.string.data_maintenance_reset_positive) { _, dialog ->
                    val resetImagePaths = dialog.checkBoxState
                    // The reset runs in GlobalScope on IO, so it is not cancelled when this
                    // fragment's lifecycle ends; its messages are read through the app's context.
                    val appContext = requireContext().applicationContext
                    GlobalScope.launch(Dispatchers.IO) {
                        try {
                            // The whole reset reads blocks once into allBlocks, and both the note
                            // id step and the image step work from that snapshot.
                            val dao = AppDatabase.getInstance().blockDao()
                            val allBlocks = dao.getAll()
                            // Give every live block without a note id a new one
                            var fixedCount = 0
                            // A block counts as live unless isRemoved is exactly true, so null
                            // also counts as live; for example 3 blocks with null or empty noteId,
                            // one of them removed, give fixedCount = 2.
                            val blocksWithoutNoteId = allBlocks.filter {
                                it.noteId.isNullOrEmpty() && it.isRemoved != true
                            }
                            // Each block gets its own generated id through a separate updateNoteId
                            // call.
                            for (block in blocksWithoutNoteId) {
                                val newNoteId = NoteIdGenerator.generate()
                                dao.updateNoteId(block.blockId, newNoteId)
                                fixedCount++
                            }
                            // The count returned here is the first number in the result toast and
                            // is shown even when it is zero.
                            val resetCount = dao.clearRemoteSyncMarks()
                            LogUtils.tag("DataMaintenance")
                                .i("清除同步标记: $resetCount 条笔记的 remoteEtag/remoteMtime 已清空")
                            // The queue is cleared after the marks, and its own catch keeps a
                            // failure from reaching the outer handler, so the reset still reports
                            // success.
                            try {
                                SyncQueueManager.getInstance().clearAllPending()
                                LogUtils.tag("DataMaintenance").d("同步队列已清空")
                            } catch (e: Exception) {
                                // A failed queue cleanup does not abort the reset
                            }
                            var resetImageCount = 0
                            // Image paths are reset only when the checkbox was ticked; otherwise
                            // resetImageCount stays 0 and the toast leaves out the image part.
                            if (resetImagePaths) {
                                LogUtils.tag("DataMaintenance").i("开始重置云端图片路径...")
                                val gson = Gson()
                                // The TypeToken carries the generic list type so Gson can build
                                // XResourceInfo elements rather than untyped maps.
                                val type = object : TypeToken<ArrayList<XResourceInfo>>() {}.type
                                // Unlike the note id step, this loop covers every block in the
                                // snapshot, removed ones included.
                                for (block in allBlocks) {
                                    if (block.imageJson.isNullOrBlank()) continue
                                    try {
                                        val resources: ArrayList<XResourceInfo> =
                                            gson.fromJson(block.imageJson, type)
                                        var changed = false
                                        // Clearing remoteUrl also clears uploadStatus for the same
                                        // entry; entries with a blank URL are left as they are.
                                        for (info in resources) {
                                            if (!info.remoteUrl.isNullOrBlank()) {
                                                LogUtils.tag("DataMaintenance")
                                                    .d("blockId=${block.blockId}: 清空 remoteUrl=${info.remoteUrl}")
                                                info.remoteUrl = null
                                                info.uploadStatus = null
                                                changed = true
                                            }
                                        }
                                        // The counter goes up once per block rather than once per
                                        // image; a block with three images, two of them with URLs,
                                        // gives one write and adds 1.
                                        if (changed) {
                                            dao.updateImageJson(block.blockId, gson.toJson(resources))
                                            resetImageCount++
                                        }
                                    } catch (e: Exception) {
                                        // Skip blocks that cannot be processed
                                    }
                                }
                                LogUtils.tag("DataMaintenance")
                                    .i("云端图片路径重置完成: $resetImageCount 条笔记")
                            }
                            LogUtils.tag("DataMaintenance")
                                .i("重置同步状态完成: 补noteId=$fixedCount, 清标记=$resetCount, 重置图片=$resetImageCount")
                            // An empty part is dropped from the message; for example resetCount 5,
                            // fixedCount 0 and resetImageCount 2 give the base text with only the
                            // image part appended.
                            GlobalScope.launch(Dispatchers.Main) {
                                val fixIdPart = if (fixedCount > 0) {
                                    appContext.getString(R.string.data_maintenance_reset_result_fix_id, fixedCount)
                                } else ""
                                val imagePart = if (resetImageCount > 0) {
                                    appContext.getString(R.string.data_maintenance_reset_result_image, resetImageCount)
                                } else ""
                                ToastUtils.showText(
                                    appContext.getString(
                                        R.string.data_maintenance_reset_result,
                                        resetCount,
                                        fixIdPart + imagePart
                                    )
                                )
                            }
                        } catch (e: Exception) {
                            // Any exception not caught by the inner handlers ends the reset here,
                            // and the toast uses an empty string when the exception has no
                            // message.
                            LogUtils.tag("DataMaintenance").e("清空同步状态失败: ${e.message}")
                            GlobalScope.launch(Dispatchers.Main) {
                                ToastUtils.showText(
                                    appContext.getString(R.string.data_maintenance_reset_failed, e.message ?: "")
                                )
                            }
                        }
                    }
                }
                .negativeText(R.string.action_cancel) { _, _ -> }
                .show()
        }

        // ---- Action 3: migrate and fix ---------------------------------

        private fun showFixDialog() {
            // The message is picked in priority order: external storage wins even when a SAF
            // folder is also set, then SAF, then the default text.
            val config = CloudConfig()
            val hasSaf = !config.safFolderUri.isNullOrBlank()
            val extra = when {
                config.isExternalStorage -> R.string.data_maintenance_fix_msg_external
                hasSaf -> R.string.data_maintenance_fix_msg_saf
                else -> R.string.data_maintenance_fix_msg_default
            }
            MaterialDialog.DialogBuilder(requireContext())
                .title(R.string.data_maintenance_fix_title)
                .content(getString(extra))
                .positiveText(R.string.data_maintenance_fix_positive) { _, _ ->
                    startMigration()
                }
                .negativeText(R.string.action_cancel, null)
                .show()
        }

        // Each confirmation builds and enqueues a new one-time request with no unique name, so
        // pressing it twice queues two migrations.
        private fun startMigration() {
            ToastUtils.show(R.string.data_migration_started)

            // Run the migration in WorkManager
            val workRequest = OneTimeWorkRequestBuilder<StorageMigrationWorker>().build()

            WorkManager.getInstance(requireContext()).enqueue(workRequest)

            // Observe with the view lifecycle owner.
            WorkManager.getInstance(requireContext())
                .getWorkInfoByIdLiveData(workRequest.id)
                .observe(viewLifecycleOwner) { workInfo ->
                    when (workInfo?.state) {
                        // SUCCEEDED still passes through the success flag in MigrationResult, so a
                        // job that finishes with success false shows the retry dialog.
                        WorkInfo.State.SUCCEEDED -> {
                            val result = workInfo.outputData
                            showMigrationResult(result)
                        }
                        WorkInfo.State.FAILED -> {
                            val result = workInfo.outputData
                            onMigrationFailed(result)
                        }
                        // Enqueued, blocked and running states fall to the else branch and show
                        // nothing.
                        WorkInfo.State.CANCELLED -> {
                            ToastUtils.show(R.string.data_migration_cancelled)
                        }
                        else -> {
                            // Still running or not started yet
                        }
                    }
                }
        }

        // A null Data, a null parse result or success false all lead to the same generic retry
        // dialog, and the early return skips the storage reload.
        private fun showMigrationResult(data: Data?) {
            val result = data?.let { MigrationResult.from(it) }
            if (result == null || !result.success) {
                MaterialDialog.DialogBuilder(requireContext())
                    .title(R.string.data_migration_failed)
                    .content(getString(R.string.data_migration_failed_retry))
                    .confirmButton()
                    .show()
                return
            }
            val config = CloudConfig()
            val safFolder = config.safFolderUri
            val hasSaf = !safFolder.isNullOrBlank()
            val usingPlain = config.isExternalStorage
            val message = result.message

            // The SAF cleanup is offered only when a SAF folder is set and external storage is not
            // in use; in every other successful case a plain confirmation is shown.
            when {
                hasSaf && !usingPlain -> {
                    MaterialDialog.DialogBuilder(requireContext())
                        .title(R.string.data_migration_done)
                        .content(message)
                        .positiveText(
                            R.string.data_migration_clean_saf_positive,
                            SafCleanConfirmListener()
                        )
                        .negativeText(R.string.data_migration_keep_saf_negative, null)
                        .show()
                }
                else -> {
                    MaterialDialog.DialogBuilder(requireContext())
                        .title(R.string.data_migration_done)
                        .content(message)
                        .confirmButton()
                        .show()
                }
            }
            // The reload runs as soon as the dialog is shown, before the user chooses whether to
            // clean the SAF folder.
            AppServices.reloadStorage()
        }

        // This is a nested rather than an inner class, so it holds no reference to the fragment
        // and works only through the global services.
        private class SafCleanConfirmListener : MaterialDialog.ClickListener {
            override fun onClick(view: View, dialog: AppDialog) {
                // The stored SAF folder is cleared first, then the repository's SAF storage is
                // reset, and only then is the toast shown.
                AppServices.storageSettings().clearSafFolder()
                BlockRepository.getInstance().resetSafStorage()
                ToastUtils.show(R.string.data_migration_saf_cleaned)
            }
        }

        private fun onMigrationFailed(data: Data?) {
            // The error text falls back to the generic unknown-error string when the data is null,
            // the parse gives null or it has no error.
            val error = data?.let { MigrationResult.from(it) }?.error
                ?: getString(R.string.data_error_unknown)
            val msg = getString(R.string.data_migration_failed_with_error, error)
            MaterialDialog.DialogBuilder(requireContext())
                .title(R.string.data_migration_failed)
                .content(msg)
                .confirmButton()
                .show()
        }

        // ---- Action 4: SAF permission fix -----------------------------

        private fun showSafFixDialog() {
            // Picking a folder here starts the picker with request code 16, which onActivityResult
            // matches to continue the fix.
            MaterialDialog.DialogBuilder(requireContext())
                .title(R.string.data_maintenance_saf_fix_title)
                .content(getString(R.string.data_maintenance_saf_fix_msg))
                .positiveText(R.string.data_maintenance_saf_fix_select) { _, _ ->
                    FilePicker.openDocumentTree(this@SettingFragment.requireActivity(), 16)
                }
                .negativeText(R.string.action_cancel, null)
                .show()
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            if (requestCode == 16) {
                // A result other than RESULT_OK, or an OK result without a URI, ends in the
                // cancelled toast.
                val uri = if (resultCode == Activity.RESULT_OK) data?.data else null
                if (uri != null) {
                    // Take persistable permissions
                    try {
                        // Read and write permissions are persisted. If taking them fails, the fix
                        // still runs with the URI as granted.
                        requireContext().contentResolver.takePersistableUriPermission(
                            uri,
                            Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        )
                    } catch (e: Exception) {
                        // Ignore
                    }
                    // The fix runs even when taking persistable permissions threw, because the
                    // exception is swallowed above.
                    runSafPermissionFix(uri)
                } else {
                    ToastUtils.show(R.string.data_maintenance_saf_fix_cancelled)
                }
            }
        }

        // The running message is shown before the background work starts, and each progress text
        // from the fixer is posted back to the main thread to update it.
        private fun runSafPermissionFix(uri: Uri) {
            val runningMsg = getString(R.string.data_maintenance_saf_fix_running)
            showMessage(runningMsg)
            lifecycleScope.launch(Dispatchers.IO) {
                val result = SafPermissionFixer.fix(requireContext(), uri) { progressMsg ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        updateMessage(progressMsg)
                    }
                }

                // The final step dismisses the progress message, shows the fixer's message, and
                // reloads storage only when the result count is above zero.
                lifecycleScope.launch(Dispatchers.Main) {
                    dismissMessage()
                    MaterialDialog.DialogBuilder(requireContext())
                        .title(R.string.data_maintenance_saf_fix_title)
                        .content(result.message)
                        .confirmButton()
                        .show()

                    if (result.count > 0) {
                        AppServices.reloadStorage()
                    }
                }
            }
        }
    }

    /**
     * These constants hold the same literal keys that isKnownKey, resolveKey and runPendingAction
     * compare against.
     */
    companion object {
        const val KEY_ADVANCED_DATA_MAINTENANCE = "key_advanced_data_maintenance"
        const val KEY_DATA_MIGRATION = "key_data_migration"
        const val KEY_CLEAR_SYNC_STATUS = "key_clear_sync_status"
        const val KEY_MIGRATE_AND_FIX = "key_migrate_and_fix"
        const val KEY_SAF_PERMISSION_FIX = "key_saf_permission_fix"

        /**
         * Exactly these five keys are accepted; null and any other string return false.
         */
        fun isKnownKey(key: String?): Boolean =
            key == "key_advanced_data_maintenance" ||
                key == "key_data_migration" ||
                key == "key_clear_sync_status" ||
                key == "key_migrate_and_fix" ||
                key == "key_saf_permission_fix"

        /**
         * Resolve [rawKey] into a preference key of [DataMaintenanceActivity]. The advanced
         * data maintenance key maps to the data-migration key, and null becomes an empty string.
         */
        fun resolveKey(rawKey: String?): String =
            if (rawKey == "key_advanced_data_maintenance") "key_data_migration"
            else rawKey ?: ""

        /**
         * The default key is "", and null also resolves to "", so onCreate posts nothing; passing
         * KEY_ADVANCED_DATA_MAINTENANCE stores "key_data_migration" in the extra.
         */
        fun start(context: Context, key: String? = "") {
            val intent = Intent(context, DataMaintenanceActivity::class.java)
            intent.putExtra("string", resolveKey(key))
            context.startActivity(intent)
        }
    }
}
