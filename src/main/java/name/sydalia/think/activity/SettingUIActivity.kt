/*
 * Hosts the screen of interface settings: the activity creates a fragment that loads setting_ui
 * and binds a listener to each preference, so a change takes effect as soon as it is made. Theme
 * and language changes go through AppCompatDelegate. Switch toggles are announced through
 * ActionBroadcaster, and a change to the heatmap list restarts the app into MainActivity. An
 * optional "string" extra given to start reaches the fragment's applyPendingValue 600 ms after
 * onCreate. Both the activity and the fragment fill a per-id view cache on demand and empty it in
 * clearViewCache.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.CompoundButton
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AnalyticsEvents
import name.sydalia.think.AppHolder
import name.sydalia.think.AppServices
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BaseSettingActivity.BasePreferenceFragment
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DialogUtils
import name.sydalia.think.DialogView
import name.sydalia.think.LanguageLocale
import name.sydalia.think.LanguageSaver
import name.sydalia.think.MaterialDialog
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.ThemeApplier
import name.sydalia.think.ThemeMode
import name.sydalia.think.ThinkApp
import name.sydalia.think.ToastUtils
import name.sydalia.think.UserSession
import name.sydalia.think.main.MainActivity

class SettingUIActivity: BaseSettingActivity<SettingUIActivity.SettingUIFragment>() {

    companion object {
        /**
         * When str is null no extra is added, so onCreate requests no scroll.
         */
        fun start(ctx: Context, str: String? = null) {
            val intent = Intent(ctx, SettingUIActivity::class.java)
            if (str != null) intent.putExtra("string", str)
            ctx.startActivity(intent)
        }
    }

    // Cache of views already looked up by id
    val viewCache: MutableMap<Int, View> = LinkedHashMap()

    override fun getToolbarTitle() = getString(R.string.title_preferences_ui)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing or empty extra skips the delayed post entirely. Otherwise the fragment gets
        // the value 600 ms later, and the safe call drops it if getFragment yields null.
        val extra = intent.getStringExtra("string")
        if (extra != null && extra.isNotEmpty()) {
            Handler().postDelayed({
                val fragment = getFragment()
                fragment?.applyPendingValue(extra)
            }, 600)
        }
    }

    override fun createFragment() = SettingUIFragment()

    /**
     * Checks viewCache first and falls back to findViewById. Only non-null results are stored, so
     * an id that is not found is searched again on every call instead of being remembered as
     * absent.
     */
    override fun findCachedView(id: Int): View? {
        var view = viewCache[id]
        if (view == null) {
            view = findViewById<View>(id)
            if (view != null) {
                viewCache[id] = view
            }
        }
        return view
    }

    override fun clearViewCache() {
        viewCache.clear()
    }

    class SettingUIFragment: BasePreferenceFragment() {
        // Cache of views already looked up by id
        val viewCache: MutableMap<Int, View> = LinkedHashMap()

        private val settingsStore = StorageSettings()

        override fun getPreferenceXml(): Int {
            return R.xml.setting_ui
        }

        /**
         * Searches under the fragment's root view. Before the view exists, or after it is gone,
         * view is null and the method returns null without touching the cache.
         */
        override fun findCachedView(id: Int): View? {
            var cached = viewCache[id]
            if (cached == null) {
                val root = view ?: return null
                cached = root.findViewById<View>(id)
                if (cached != null) {
                    viewCache[id] = cached
                }
            }
            return cached
        }

        override fun clearViewCache() {
            viewCache.clear()
        }

        /**
         * Every change listener below returns true, which lets the preference library store the
         * new value. Every click listener also returns true, marking the click as handled.
         */
        override fun bindListeners() {
            // The !! throws when findPreference returns null, so every key looked up here must
            // exist in setting_ui.
            val themeModePref = findPreference<XPreferenceListUI>("key_theme_mode")!!
            themeModePref.setOnPreferenceChangeListener { _, newValue ->
                onThemeModeChanged(themeModePref, newValue)
            }

            val languagePref = findPreference<XPreferenceListUI>("key_language_mode")!!
            languagePref.setOnPreferenceChangeListener { _, newValue ->
                onLanguageChanged(languagePref, newValue)
            }

            val customInputHint = findPreference<XPreferenceUI>("keyCustomInputHint")!!
            customInputHint.setOnPreferenceClickListener { preference ->
                onCustomInputClick(preference)
            }

            val stylePicker = findPreference<XPreferenceUI>("keyStylePickerEntry")!!
            stylePicker.setOnPreferenceClickListener { preference ->
                onStylePickerClick(preference)
            }

            val dataPref = findPreference<XPreferenceListUI>(StorageSettings.Keys.keyHeatmapList())!!
            dataPref.setOnPreferenceChangeListener { _, newValue ->
                onDataChanged(dataPref, newValue)
            }

            val heatmapSwitch = findPreference<XSwitchUI>(StorageSettings.Keys.keyHideHeatmap())!!
            heatmapSwitch.setCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    // Hiding the heatmap disables its list. When isChecked is true the list goes
                    // disabled and a tip dialog appears; when it is false the list is only
                    // re-enabled. The heatmap broadcast is sent in both cases.
                    dataPref.isEnabled = !isChecked
                    if (isChecked) { MaterialDialog.Builder(requireContext()).title(R.string.title_tip).message(getString(R.string.dialog_close_heatmap_msg)).create().show() }
                    ActionBroadcaster.send(AppHolder.heatmapAction())
                    return true
                }
            })

            val tipSwitch = findPreference<XSwitchUI>(StorageSettings.Keys.keyTip())!!
            tipSwitch.setCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    ActionBroadcaster.send(AppHolder.tipAction())
                    return true
                }
            })

            val avatarSwitch = findPreference<XSwitchUI>(StorageSettings.Keys.keyAvatar())!!
            avatarSwitch.setCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    // The avatar broadcast goes out 100 ms after the toggle through the fragment's
                    // handler, not at once.
                    handler.postDelayed({ sendAvatarUpdate() }, 100)
                    return true
                }

                private fun sendAvatarUpdate() {
                    ActionBroadcaster.send("name.sydalia.action.updateAvatar")
                }
            })

            val statusSwitch = findPreference<XSwitchUI>(StorageSettings.Keys.keyStatus())!!
            statusSwitch.setCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    ActionBroadcaster.send(AppHolder.statusAction())
                    return true
                }
            })

            val syncPref = findPreference<XPreferenceListUI>(StorageSettings.Keys.keySync())!!
            syncPref.setOnPreferenceChangeListener { _, newValue ->
                onSyncChanged(syncPref, newValue)
            }
        }

        private fun onThemeModeChanged(preference: Preference, newValue: Any): Boolean {
            // newValue must be the exact name of a ThemeMode constant; for any other string
            // valueOf throws IllegalArgumentException. The mode is stored before the night mode is
            // set, and ThemeMode values outside the three branches leave the night mode unchanged.
            val mode = ThemeMode.valueOf(newValue.toString())
            AppHolder.themeStore().setThemeMode(mode)
            when (mode) {
                ThemeMode.FOLLOW_SYSTEM -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
                ThemeMode.LIGHT -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                ThemeMode.DARK -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> {}
            }
            ThemeApplier.apply(requireContext())
            return true
        }

        private fun onLanguageChanged(preference: Preference, newValue: Any): Boolean {
            val value = newValue.toString()
            LanguageSaver().save(value)
            // The literal "SYSTEM" selects the system locale; any other value is read as a
            // language tag. The value is saved before setApplicationLocales is called.
            val locale = if (value == "SYSTEM") LanguageLocale.system() else LanguageLocale.forTag(value)
            AppCompatDelegate.setApplicationLocales(locale)
            return true
        }

        private fun onCustomInputClick(preference: Preference): Boolean {
            // Non-pro users get an explanation dialog instead of the input dialog, and the click
            // counts as handled either way.
            if (ProManager.ProManagerHolder.get().isPro()) {
                showCustomInputDialog()
            } else {
                DialogUtils.show(listView.context, getString(R.string.pro_input_hint_title), getString(R.string.pro_input_hint_desc))
            }
            return true
        }

        private fun onDataChanged(preference: Preference, newValue: Any): Boolean {
            // Any new value restarts the app. newValue itself is not read here; the preference
            // stores it because the method returns true.
            restartWithDelay()
            return true
        }

        private fun onSyncChanged(preference: Preference, newValue: Any): Boolean {
            // The toast is shown first. Services are reloaded before the user session is updated
            // with the stored user id.
            ToastUtils.ToastUtilsHolder.show(R.string.toast_applied)
            AppServices.AppServicesHolder.reload()
            UserSession.UserSessionHolder.update(AppHolder.settings().getUserId())
            return true
        }

        private fun onStylePickerClick(preference: Preference): Boolean {
            StylePickerActivity.launch(preference.context)
            return true
        }

        /**
         * Copies stored values back onto the screen: the saved hint becomes the summary, and the
         * stored data flag sets whether the heatmap list is enabled. It runs after the input
         * dialog saves a new hint.
         */
        private fun refreshValues() {
            val hintPref = findPreference<XPreferenceUI>("keyCustomInputHint")!!
            val hintValue = AppHolder.settings().getCustomInputHint()
            hintPref.setSummary(hintValue)
            val dataEnabled = settingsStore.isDataEnabled()
            val dataPref = findPreference<XPreferenceListUI>(StorageSettings.Keys.keyHeatmapList())!!
            dataPref.isEnabled = dataEnabled
        }

        private fun showCustomInputDialog() {
            // Prefilled with the current hint. With cancelable and canceledOnTouchOutside both
            // false, the dialog closes through the input callback, which saves, broadcasts,
            // dismisses, then refreshes the summary.
            val builder = DialogBuilder.InputBuilder(requireContext()).title(R.string.title_custom_input_hint).positiveText(R.string.action_confirm).build()
            val currentHint = AppHolder.settings().getCustomInputHint()
            val dialogBuilder = builder.prefill(currentHint)
            val listener = object : DialogBuilder.InputCallback {
                override fun onInput(result: String, view: DialogView, dialog: MaterialDialog) {
                    AppHolder.settings().setCustomInputHint(result)
                    ActionBroadcaster.send(AppHolder.customInputAction())
                    dialog.dismiss()
                    refreshValues()
                }
            }
            dialogBuilder.cancelable(false).canceledOnTouchOutside(false).onInput(listener).show()
        }

        private fun restartApp() {
            // Runs in this order: analytics first, then ThinkApp.restart, then MainActivity in a
            // new task. NEW_TASK with CLEAR_TASK empties the existing task, so back navigation
            // does not return to this screen. The toast comes last.
            AnalyticsEvents.onSettingsApplied()
            ThinkApp.restart()
            val intent = Intent(activity, MainActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            ToastUtils.ToastUtilsHolder.show(R.string.toast_applied)
        }

        /**
         * Scrolls the list to the preference matching target; the activity calls this from its
         * delayed post in onCreate.
         */
        fun applyPendingValue(target: String?) {
            scrollTo(target)
            handler.postDelayed({ doNothing() }, 500)
        }

        override fun onDestroyView() {
            super.onDestroyView()
            // Emptying the cache here keeps no views from the destroyed hierarchy, so later
            // lookups search the new view.
            clearViewCache()
        }

        private fun doNothing() {
        }

        private fun restartWithDelay() {
            // Defers restartApp by 100 ms on the fragment's handler, so the change listener
            // returns true before the restart begins.
            handler.postDelayed({ restartApp() }, 100)
        }
    }


    override fun getPageName() = "样式设置"
}
