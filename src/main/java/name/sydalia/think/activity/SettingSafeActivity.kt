/*
 * Hosts a preference screen for the app's lock settings: a numeric password entry, a password
 * switch, an optional fingerprint switch and a lock-type list. The activity only supplies the
 * title and fragment and keeps a view lookup cache, while the fragment does the work. When the
 * fragment's view is created, it probes fingerprint support, dropping the fingerprint switch if it
 * is absent, and then wires the two switches so that turning one on turns the other off. On every
 * resume it rereads the stored password to decide whether the password switch can be used, and the
 * lock-type list is enabled only while some lock is on.
 */
package name.sydalia.think.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CompoundButton
import androidx.preference.Preference
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudSettings
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.FingerprintIdentifier
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.ToastUtils

/**
 * 安全设置页面
 * 包含数字密码和指纹解锁设置
 */
class SettingSafeActivity : BaseSettingActivity<SettingSafeActivity.SettingSafeFragment>() {

    override fun getToolbarTitle(): String = getString(R.string.title_preferences_safe)

    override fun createPreferenceFragment(): SettingSafeFragment = SettingSafeFragment()

    // ==================== Holder 缓存实现 ====================

    var viewCache = mutableMapOf<Int, View>()

    /**
     * Memoizes findViewById by resource id. Only hits are stored, so an id that is not found yet
     * is looked up again on the next call instead of being cached as null.
     */
    override fun findCachedView(resId: Int): View? {
        var view = viewCache[resId]
        if (view == null) {
            view = findViewById<View>(resId)
            if (view != null) {
                viewCache[resId] = view
            }
        }
        return view
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    override fun handleIntent(action: String?, intent: Intent) {
        super.handleIntent(action, intent)
        if (action == AppSettings.LOCALE_CHANGED) {
        }
    }

    class SettingSafeFragment : BaseSettingActivity.BasePreferenceFragment() {

        private val prefs = AppSettings.cloudSettings

        /**
         * These lazy lookups throw on first access if the key is not in the XML returned by
         * getPreferenceXml, because of the !!.
         */
        private val passwordSwitch: XSwitchUI by lazy { findPreference<XSwitchUI>(CloudSettings.Keys.passwordSwitchKey())!! }
        private val lockTypeList: XPreferenceListUI by lazy { findPreference<XPreferenceListUI>(CloudSettings.Keys.lockTypeListKey())!! }
        private val safeCategory: XCategoryUI by lazy { findPreference<XCategoryUI>("categorySafe")!! }
        private val numberPassPref: XPreferenceUI by lazy { findPreference<XPreferenceUI>("configNumberPass")!! }
        /**
         * Stays null whenever the device reports no fingerprint support, so every use goes through
         * a null-safe call.
         */
        private var fingerprintSwitch: XSwitchUI? = null
        private lateinit var mFingerprintIdentify: FingerprintIdentifier

        var viewCache = mutableMapOf<Int, View>()

        override fun getPreferenceXml(): Int = R.xml.setting_safe

        override fun setupPreferenceClicks() {
            numberPassPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { preference ->
                handlePasswordClick(preference)
            }
        }

        override fun onResume() {
            super.onResume()
            refreshSummariesDeferred()
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // findPreference 返回 Preference? 类型，需要空安全检查
            fingerprintSwitch = findPreference<XSwitchUI>(CloudSettings.Keys.fingerprintSwitchKey())!!
            // 设备不支持指纹时移除指纹开关
            if (!isFingerprintAvailable()) {
                // The switch is detached from its category and the field cleared before
                // setupListeners runs, so no listener is ever attached to a removed switch.
                safeCategory.removePreference(fingerprintSwitch!!)
                fingerprintSwitch = null
            }
            // Must come after the fingerprint check above, because that check is what initializes
            // mFingerprintIdentify, which the fingerprint listener reads.
            setupListeners()
        }

        private fun setupListeners() {
            // 指纹开关联动逻辑：
            // - 开启指纹 → 自动关闭密码
            // - 安全锁状态变化 → 更新锁类型列表的 enabled 状态
            fingerprintSwitch?.setOnCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    // With no enrolled fingerprint, a toast is shown and false is returned right
                    // away, so neither the password switch nor the lock-type list is touched.
                    if (isChecked && !mFingerprintIdentify.isEnrolled) {
                        ToastUtils.show("请先设置系统指纹")
                        return false
                    }
                    // The two locks are kept mutually exclusive. The password switch is unchecked
                    // only when it is both enabled and checked.
                    if (isChecked && passwordSwitch.isEnabled && passwordSwitch.isChecked) {
                        passwordSwitch.isChecked = false
                    }
                    lockTypeList.isEnabled = isSecurityEnabled()
                    return true
                }
            })

            // 密码开关联动逻辑：
            // - 开启密码 → 自动关闭指纹
            // - 安全锁状态变化 → 更新锁类型列表的 enabled 状态
            passwordSwitch.setOnCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    // If fingerprintSwitch is null, the == true comparisons are false, so nothing
                    // is unchecked and only the lock-type list is updated.
                    if (isChecked && isFingerprintAvailable() && fingerprintSwitch?.isEnabled == true && fingerprintSwitch?.isChecked == true) {
                        fingerprintSwitch?.isChecked = false
                    }
                    lockTypeList.isEnabled = isSecurityEnabled()
                    return true
                }
            })
        }

        /**
         * 检查是否启用了任何安全锁（密码或指纹）
         */
        private fun isSecurityEnabled(): Boolean {
            // For example, with fingerprint supported, the fingerprint switch off and the password
            // switch on, this returns true. On an unsupported device, only the password switch
            // counts.
            if (isFingerprintAvailable()) {
                return fingerprintSwitch?.isChecked == true || passwordSwitch.isChecked
            }
            return passwordSwitch.isChecked
        }

        /**
         * With a stored password, the lock screen opens directly to change it. With a null or
         * empty one, the warning dialog comes first, and its continue button opens the same
         * screen. Returning true marks the click as handled.
         */
        private fun handlePasswordClick(preference: Preference): Boolean {
            val hasPassword = !prefs.getPassword().isNullOrEmpty()
            if (hasPassword) {
                PassNumberLockActivity.startSet(requireContext())
            } else {
                showForgotPasswordWarning()
            }
            return true
        }

        private fun refreshSummaries() {
            // The password switch can only be turned on once a password exists. With an empty
            // stored password it is disabled, so isSecurityEnabled then depends on its last
            // checked state and on the fingerprint switch.
            if (!prefs.getPassword().isNullOrEmpty()) {
                numberPassPref.summary = "已设置"
                numberPassPref.title = "点击修改"
                passwordSwitch.isEnabled = true
            } else {
                numberPassPref.summary = "尚未设置"
                numberPassPref.title = "点击设置"
                passwordSwitch.isEnabled = false
            }
            lockTypeList.isEnabled = isSecurityEnabled()
        }

        private fun refreshSummariesDeferred() {
            // Posting queues the refresh on the list view's message queue, so it runs after
            // onResume returns rather than inside it.
            listView.post { refreshSummaries() }
        }

        private fun showForgotPasswordWarning() {
            MaterialDialog.DialogBuilder(requireContext())
                .title("请牢记数字密码")
                .message("忘记密码将无法打开 inBox 笔记 App，除非清除数据，重置应用后进行数据还原。")
                .positiveButton(R.string.action_continue, object : MaterialDialog.ClickListener {
                    override fun onClick(v: View, dialog: MaterialDialog) {
                        PassNumberLockActivity.startSet(requireContext())
                    }
                })
                .build()
                .show()
        }

        private fun isFingerprintAvailable(): Boolean {
            // The first call builds the identifier and starts listening, once per screen;
            // this call in onViewCreated is what initializes the lateinit field before any
            // listener reads it. Later calls only read the reader's state.
            if (!::mFingerprintIdentify.isInitialized) {
                mFingerprintIdentify = FingerprintIdentifier(activity)
                mFingerprintIdentify.showDialog(true)
                mFingerprintIdentify.startListening()
            }
            // Reads the support flag each time, so the result follows the identifier's current
            // state rather than the value seen at creation.
            return mFingerprintIdentify.isSupported
        }

        // ==================== Holder 缓存实现 ====================

        override fun findFragmentView(resId: Int): View? {
            // Returns null when the fragment has no view, for example before onCreateView or after
            // onDestroyView. As in the activity, only found views are cached.
            var foundView = viewCache[resId]
            if (foundView == null) {
                val root = view ?: return null
                foundView = root.findViewById(resId)
                if (foundView != null) {
                    viewCache[resId] = foundView
                }
            }
            return foundView
        }

        override fun clearViewCache() {
            viewCache.clear()
        }

        override fun onDestroy() {
            super.onDestroy()
            // The guard skips stopping when the identifier was never created, which happens if
            // onViewCreated never ran.
            if (::mFingerprintIdentify.isInitialized) mFingerprintIdentify.stopListening()
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // The cached views belong to the hierarchy being torn down, so the cache is cleared to
            // keep a recreated view from getting stale references.
            clearViewCache()
        }
    }
}
