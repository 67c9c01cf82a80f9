/*
 * Runs the data-storage settings screen, where the user picks where notes are kept (WebDAV, S3,
 * Memos or Local) and opens the setup screen for the chosen backend. start() puts a normalized
 * preference key into the intent; onCreate later hands it to the fragment, which scrolls to the
 * matching row and clicks it. A type change goes from showCloudTypeDialog through switchCloudType,
 * which may stop at a Pro dialog, save at once, or ask for confirmation before saveAndApply stores
 * it. Every redraw reads the stored type from storageSettings, and refreshStatus runs on bind and
 * on each resume.
 */
package name.sydalia.think.data

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AlertDialog
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.base.pref.XPreferenceTip
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.Analytics
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.Callback
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.CloudTypeHelper
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.DialogUtils
import name.sydalia.think.EventLogger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.ToastUtils
import name.sydalia.think.data.memos.MemosCfgActivity
import name.sydalia.think.data.s3.S3ConfigActivity

/**
 * Hosts a single DataStorageFragment and forwards a deep-link key plus resume events to it through
 * currentFragment().
 */
class DataStorageActivity : BaseSettingActivity<DataStorageActivity.DataStorageFragment>() {

    /**
     * Keys of preference rows or categories that callers may pass to start() to have that row
     * scrolled to and opened.
     */
    companion object {
        const val KEY_CATEGORY_WEB_DAV = "categoryWebDav"
        const val KEY_DATA_STORAGE_SYNC = "key_data_storage_sync"
        const val KEY_STORAGE_STATUS = "storageStatus"
        const val KEY_LOCAL_STORAGE_TIP = "localStorageTip"
        const val KEY_CLOUD_TYPE_STATUS = "cloudTypeStatus"
        const val KEY_CHANGE_CLOUD_TYPE = "changeCloudType"

        /**
         * The default "" normalizes to an empty extra, which onCreate ignores, so a plain start()
         * only opens the screen; start(ctx, KEY_STORAGE_STATUS) stores "cloudTypeStatus" instead.
         */
        fun start(context: Context, s: String? = "") {
            val intent = Intent(context, DataStorageActivity::class.java)
            intent.putExtra("string", normalizeKey(s))
            context.startActivity(intent)
        }

        // Maps an incoming key to the preference that should be opened
        fun normalizeKey(rawKey: String?): String {
            // Three legacy keys collapse onto the cloud-type status row, and the stored cloud-type
            // key maps to the change-type row; any other key passes through unchanged, with null
            // becoming "". For example "categoryWebDav" yields "cloudTypeStatus".
            return when (rawKey) {
                KEY_CATEGORY_WEB_DAV,
                KEY_DATA_STORAGE_SYNC,
                KEY_STORAGE_STATUS,
                -> KEY_CLOUD_TYPE_STATUS

                // This branch value comes from a function call, so it is compared at run time
                // after the constant branches above, which win if they match first.
                StorageSettings.Keys.cloudTypeKey() -> KEY_CHANGE_CLOUD_TYPE
                else -> rawKey.orEmpty()
            }
        }

        fun isKnownKey(key: String?): Boolean {
            return key == KEY_CATEGORY_WEB_DAV ||
                    key == KEY_DATA_STORAGE_SYNC ||
                    key == KEY_STORAGE_STATUS ||
                    key == KEY_LOCAL_STORAGE_TIP ||
                    key == KEY_CLOUD_TYPE_STATUS ||
                    key == KEY_CHANGE_CLOUD_TYPE ||
                    key == StorageSettings.Keys.cloudConfigKey() ||
                    key == StorageSettings.Keys.cloudTypeKey() ||
                    key == CloudConfig.listKey() ||
                    key == StorageSettings.Keys.syncSwitchKey()
        }
    }

    override fun titleText(): String = getString(R.string.data_storage_title)

    override fun createFragment(): DataStorageFragment = DataStorageFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is already normalized by start(), and handleRequest normalizes it again; that
        // second pass leaves output keys unchanged.
        val s = intent.getStringExtra("string")
        if (!s.isNullOrEmpty()) {
            // The 600 ms delay gives the fragment time to attach and inflate; if no fragment
            // exists yet when it fires, the request is dropped. Together with handleRequest's own
            // 500 ms delay, the click lands about 1.1 s after creation.
            Handler().postDelayed({
                currentFragment()?.handleRequest(s)
            }, 600)
        }
    }

    override fun onResume() {
        super.onResume()
        // Redrawing on every resume picks up configuration saved in the WebDAV, S3 or Memos setup
        // screens once the user returns here.
        currentFragment()?.refreshStatus()
    }

    class DataStorageFragment : BaseSettingActivity.BasePreferenceFragment() {
        /**
         * Every preference field below is looked up lazily with !!, so it must first be touched
         * after the preference XML is loaded, and a key missing from that XML throws on first use.
         */
        private val cloudCategory: XCategoryUI by lazy {
            findPreference<XCategoryUI>("categoryCloudStorage")!!
        }
        private val pullPushCategory: XCategoryUI by lazy {
            findPreference<XCategoryUI>("categoryPullPush")!!
        }
        private val localTip: XPreferenceTip by lazy {
            findPreference<XPreferenceTip>(KEY_LOCAL_STORAGE_TIP)!!
        }
        private val cloudTypePref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>(KEY_CLOUD_TYPE_STATUS)!!
        }
        private val configPref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>(StorageSettings.Keys.cloudConfigKey())!!
        }
        private val changeTypePref: XPreferenceUI by lazy {
            findPreference<XPreferenceUI>(KEY_CHANGE_CLOUD_TYPE)!!
        }
        private val listPref: XPreferenceListUI by lazy {
            findPreference<XPreferenceListUI>(CloudConfig.listKey())!!
        }
        private val localSwitch: XSwitchUI by lazy {
            findPreference<XSwitchUI>(StorageSettings.Keys.switchKey())!!
        }
        private val syncSwitch: XSwitchUI by lazy {
            findPreference<XSwitchUI>(StorageSettings.Keys.syncSwitchKey())!!
        }
        /**
         * Both service objects are fetched once when the fragment is constructed and reused for
         * every redraw and type switch.
         */
        private val cloudConfig: CloudConfig = AppServices.cloudConfig()
        private val storageSettings: StorageSettings = AppSettings.storageSettings()

        override fun preferenceXml(): Int = R.xml.data_storage

        override fun bindPreferences() {
            // Returning true accepts every selection, so the list value is always stored with no
            // check.
            listPref.setOnPreferenceChangeListener { _, _ -> true }

            configPref.setOnPreferenceClickListener {
                openStorageConfig()
                true
            }
            changeTypePref.setOnPreferenceClickListener {
                showCloudTypeDialog()
                true
            }

            // Logging is posted to the handler instead of run inside the change callback.
            syncSwitch.setOnCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    handler().post { EventLogger.log() }
                    return true
                }
            })
            // The refresh is posted, so it runs after the switch's callback has returned rather
            // than inside it.
            syncSwitch.setCallback(object : Callback {
                override fun onCallback() {
                    handler().post { refreshStatus() }
                }
            })
            refreshStatus()
        }

        /**
         * Keys that normalize to something outside the when below (such as the local tip key) are
         * scrolled to but not clicked; an empty key does nothing at all.
         */
        fun handleRequest(key: String?) {
            val targetKey = DataStorageActivity.normalizeKey(key)
            if (targetKey.isEmpty()) return
            scrollToKey(targetKey)
            // Open the requested preference once the list has scrolled to it
            handler().postDelayed({
                when (targetKey) {
                    KEY_CLOUD_TYPE_STATUS -> cloudTypePref.performClick()
                    KEY_CHANGE_CLOUD_TYPE -> changeTypePref.performClick()
                    StorageSettings.Keys.cloudConfigKey() -> configPref.performClick()
                    CloudConfig.listKey() -> listPref.performClick()
                    StorageSettings.Keys.syncSwitchKey() -> syncSwitch.performClick()
                }
            }, 500)
        }

        /**
         * The category listener is set again on each refresh, replacing the previous one, before
         * the summaries and visibilities are redrawn from the stored type.
         */
        fun refreshStatus() {
            cloudCategory.setOnClickListener {
                showCloudAbout()
                Analytics.track("open_cloud_storage_tip")
            }
            updateCloudSummary(storageSettings.currentType())
        }

        /**
         * Local gets a fixed text, and every other type gets its label inside a configured or
         * unconfigured template; for example an unconfigured S3 yields the unconfigured string
         * filled with S3's label.
         */
        private fun cloudTypeSummary(cloudType: CloudStatus): String {
            return when (cloudType) {
                CloudStatus.Local -> getString(R.string.data_storage_summary_local)
                else -> if (CloudTypeHelper.isConfigured(cloudType)) {
                    getString(R.string.data_storage_summary_configured, CloudTypeHelper.label(cloudType))
                } else {
                    getString(R.string.data_storage_summary_unconfigured, CloudTypeHelper.label(cloudType))
                }
            }
        }

        /**
         * Summary text and the configured marker are always changed together, so the row cannot
         * show one state in text and the other in its marker.
         */
        private fun updateCloudConfigStatus(configured: Boolean) {
            if (configured) {
                configPref.setSummary(getString(R.string.data_storage_cloud_configured))
                configPref.markConfigured()
            } else {
                configPref.setSummary(getString(R.string.data_storage_cloud_not_configured))
                configPref.markUnconfigured()
            }
        }

        private fun switchCloudType(target: CloudStatus) {
            // The Pro check comes first, so a non-Pro user choosing Memos or S3 sees only the Pro
            // dialog, even when that type is already the stored one; WebDAV and Local are never
            // gated.
            if ((target == CloudStatus.Memos || target == CloudStatus.S3) && !ProManager.get().isPro()) {
                val feature = getString(
                    if (target == CloudStatus.S3) R.string.data_storage_pro_feature_s3
                    else R.string.data_storage_pro_feature_memos
                )
                val desc = getString(
                    if (target == CloudStatus.S3) R.string.data_storage_pro_desc_s3
                    else R.string.data_storage_pro_desc_memos
                )
                DialogUtils.showProDialog(listView.context, feature, desc)
                return
            }
            val current = storageSettings.currentType()
            // Re-picking the current type saves nothing; it redraws and, for a cloud type without
            // configuration, goes straight to its setup screen.
            if (current == target) {
                updateCloudSummary(target)
                if (target != CloudStatus.Local && !CloudTypeHelper.isConfigured(target)) {
                    openStorageConfig()
                }
                return
            }
            // With cloud sync not enabled the switch is saved with no confirmation; only an
            // enabled cloud asks before changing.
            if (!CloudTypeHelper.isCloudEnabled()) {
                saveAndApply(target)
                return
            }
            showSwitchConfirm(current, target)
        }

        private fun saveAndApply(target: CloudStatus) {
            // The enum's name is what gets stored, so renaming a CloudStatus constant changes the
            // saved value read back by currentType().
            storageSettings.putString(StorageSettings.Keys.cloudTypeKey(), target.name)
            updateCloudSummary(target)
            ToastUtils.show(
                getString(R.string.data_storage_switched_toast, CloudTypeHelper.label(target))
            )
            if (target != CloudStatus.Local && !CloudTypeHelper.isConfigured(target)) {
                // Setup opens after a 300 ms delay instead of at once, and only for a cloud type
                // that is not yet configured.
                handler().postDelayed({ openStorageConfig() }, 300)
            }
        }

        private fun showCloudAbout() {
            MaterialDialog.Builder(requireContext())
                .title(getString(R.string.data_storage_about_cloud_title))
                .message(getString(R.string.data_storage_about_cloud_msg))
                .build()
                .show()
        }

        private fun showCloudTypeDialog() {
            // This array order fixes the dialog indices: WebDAV is 0, S3 1, Memos 2, Local 3.
            val entries = arrayOf(
                CloudStatus.WebDAV,
                CloudStatus.S3,
                CloudStatus.Memos,
                CloudStatus.Local,
            )
            val current = storageSettings.currentType()
            val items = entries.map { CloudTypeHelper.label(it) }.toTypedArray()
            // A stored type missing from the array gives indexOf -1, so the dialog falls back to
            // checking WebDAV at index 0; a stored S3 checks index 1.
            val checked = entries.indexOf(current).takeIf { it >= 0 } ?: 0
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.data_storage_select_cloud_title))
                .setSingleChoiceItems(items, checked) { dialog, which ->
                    dialog.dismiss()
                    // Tapping an item dismisses the dialog and maps the tapped index back through
                    // the same array, so the labels and the types stay aligned.
                    switchCloudType(entries[which])
                }
                .setNegativeButton(getString(R.string.action_cancel), null)
                .show()
        }

        private fun showSwitchConfirm(from: CloudStatus, target: CloudStatus) {
            val fromLabel = CloudTypeHelper.shortLabel(from)
            val toLabel = CloudTypeHelper.shortLabel(target)
            // Moving to Local names only the source backend; moving to a cloud type names both the
            // source and the target.
            val message = if (target == CloudStatus.Local) {
                getString(R.string.data_storage_switch_to_local_msg, fromLabel)
            } else {
                getString(R.string.data_storage_switch_to_cloud_msg, fromLabel, toLabel)
            }
            MaterialDialog.Builder(requireContext())
                .title(getString(R.string.data_storage_switch_dialog_title))
                .message(message)
                .positive(getString(R.string.data_storage_switch_positive), object : MaterialDialog.ClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        // Only the positive button saves; cancelling leaves the stored type and
                        // the screen as they were.
                        saveAndApply(target)
                    }
                })
                .negative(getString(R.string.action_cancel), null)
                .show()
        }

        private fun updateLocalTip(cloudType: CloudStatus) {
            // The tip is shown only while cloud sync is not enabled, and its text is set only in
            // that case.
            val visible = !CloudTypeHelper.isCloudEnabled()
            localTip.setVisible(visible)
            if (!visible) return
            localTip.setTip(
                when (cloudType) {
                    CloudStatus.Local -> getString(R.string.data_storage_local_tip_local)
                    else -> getString(R.string.data_storage_local_tip_unconfigured)
                }
            )
        }

        private fun updateCloudSummary(cloudType: CloudStatus) {
            cloudTypePref.setSummary(cloudTypeSummary(cloudType))
            updateLocalTip(cloudType)
            // While cloud sync is enabled the summary names the current type's label; otherwise it
            // shows a fixed idle text.
            changeTypePref.setSummary(
                if (CloudTypeHelper.isCloudEnabled()) {
                    getString(R.string.data_storage_change_summary_active, CloudTypeHelper.label(cloudType))
                } else {
                    getString(R.string.data_storage_change_summary_idle)
                }
            )
            // Each branch sets the config row and every pull/push row, so no row keeps the
            // visibility an earlier type gave it.
            when (cloudType) {
                // WebDAV and S3 share one branch; both configured flags are read, but each type
                // titles the config row and marks its state using only its own flag.
                CloudStatus.WebDAV, CloudStatus.S3 -> {
                    val webDavConfigured = cloudConfig.isWebDavConfigured()
                    val s3Configured = storageSettings.isS3Configured()
                    if (cloudType == CloudStatus.WebDAV) {
                        configPref.setTitle(getString(R.string.data_storage_webdav_config_title))
                        updateCloudConfigStatus(webDavConfigured)
                    }
                    if (cloudType == CloudStatus.S3) {
                        configPref.setTitle(getString(R.string.data_storage_s3_config_title))
                        updateCloudConfigStatus(s3Configured)
                    }
                    listPref.setVisible(true)
                    syncSwitch.setVisible(true)
                    localSwitch.setVisible(true)
                    pullPushCategory.setVisible(true)
                    configPref.setVisible(true)
                }
                // Memos keeps the config row but hides the list, both switches and the pull/push
                // category.
                CloudStatus.Memos -> {
                    val configured = storageSettings.isMemosConfigured()
                    configPref.setTitle(getString(R.string.data_storage_memos_config_title))
                    if (configured) {
                        configPref.setSummary(getString(R.string.data_storage_cloud_configured))
                        configPref.markConfigured()
                    } else {
                        // The unconfigured Memos summary is built from its own format string with
                        // an extra argument, unlike the other types, which use
                        // updateCloudConfigStatus.
                        configPref.setSummary(getString(R.string.data_storage_cloud_unconfigured_version, "0.22.4"))
                        configPref.markUnconfigured()
                    }
                    listPref.setVisible(false)
                    syncSwitch.setVisible(false)
                    localSwitch.setVisible(false)
                    pullPushCategory.setVisible(false)
                    configPref.setVisible(true)
                }
                // Local hides the config row as well, leaving its title and summary as the
                // previous type set them.
                CloudStatus.Local -> {
                    listPref.setVisible(false)
                    syncSwitch.setVisible(false)
                    localSwitch.setVisible(false)
                    pullPushCategory.setVisible(false)
                    configPref.setVisible(false)
                }
            }
        }

        private fun openStorageConfig() {
            // The target follows the stored type, not the one just tapped, so callers must save a
            // new type before calling this.
            when (storageSettings.currentType()) {
                CloudStatus.WebDAV -> {
                    WebDavCfgActivity.start(listView)
                    Analytics.track("config_webdav")
                }
                CloudStatus.S3 -> {
                    S3ConfigActivity.start(requireContext())
                    Analytics.track("config_s3")
                }
                CloudStatus.Memos -> {
                    MemosCfgActivity.LAUNCHER.start(requireContext())
                    Analytics.track("config_memos")
                }
                // With no backend to configure, Local reopens the type chooser instead.
                CloudStatus.Local -> showCloudTypeDialog()
            }
        }
    }
}
