/*
 * Hosts the widget settings screen: the activity supplies a title, a page name and a new
 * WidgetSettingFragment, and the fragment inflates R.xml.widget_setting and attaches change
 * listeners to four preferences. Changing either list preference reapplies the theme at once
 * through ThemeApplier. The refresh and sync preferences instead post a widget update through
 * WidgetUpdater to the fragment's view. Each listener returns true, so every change is accepted.
 * The list preferences are looked up lazily, so bindListeners has to run only after the XML
 * preferences exist.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudSettings
import name.sydalia.think.R
import name.sydalia.think.ThemeApplier
import name.sydalia.think.WidgetUpdater

class WidgetSettingActivity : BaseSettingActivity<WidgetSettingActivity.WidgetSettingFragment>() {

    companion object {
        /**
         * Starts the screen from the given Context; no extras are attached to the Intent.
         */
        fun start(context: Context) {
            context.startActivity(
                Intent(context, WidgetSettingActivity::class.java)
            )
        }
    }

    class WidgetSettingFragment : BaseSettingActivity.BasePreferenceFragment() {
        override val xmlResId: Int = R.xml.widget_setting

        /**
         * Resolved on first use. The !! throws if widget_setting has no XPreferenceListUI under
         * the CloudSettings key, so this must not be read before the preferences are inflated.
         */
        private val primaryListPref by lazy { findPreference<XPreferenceListUI>(CloudSettings.widgetPrimaryListKey())!! }
        private val secondaryListPref by lazy { findPreference<XPreferenceListUI>(CloudSettings.widgetSecondaryListKey())!! }

        /**
         * Runs before the preference stores newValue; returning true lets the new value be saved.
         */
        private fun onPrimaryListChanged(preference: Preference, newValue: Any?): Boolean {
            ThemeApplier.apply(requireContext())
            return true
        }

        private fun onSecondaryListChanged(preference: Preference, newValue: Any?): Boolean {
            ThemeApplier.apply(requireContext())
            return true
        }

        /**
         * Posting defers the update until after this listener has returned true and the new value
         * has been stored. If the fragment has no view, no update is posted, but the change is
         * still accepted.
         */
        private fun onRefreshRequested(preference: Preference, newValue: Any?): Boolean {
            view?.post {
                refreshWidgets()
            }
            return true
        }

        private fun refreshWidgets() {
            WidgetUpdater.update(requireContext())
        }

        private fun onSyncRequested(preference: Preference, newValue: Any?): Boolean {
            view?.post {
                syncWidgets()
            }
            return true
        }

        private fun syncWidgets() {
            WidgetUpdater.update(requireContext())
        }

        override fun bindListeners() {
            primaryListPref.setOnPreferenceChangeListener { preference, newValue ->
                onPrimaryListChanged(preference, newValue)
            }
            secondaryListPref.setOnPreferenceChangeListener { preference, newValue ->
                onSecondaryListChanged(preference, newValue)
            }
            // These two use ?., so a missing key skips the listener instead of throwing as the
            // lazy list lookups would.
            findPreference<Preference>(CloudSettings.widgetRefreshKey())?.setOnPreferenceChangeListener { preference, newValue ->
                onRefreshRequested(preference, newValue)
            }
            findPreference<Preference>(CloudSettings.widgetSyncKey())?.setOnPreferenceChangeListener { preference, newValue ->
                onSyncRequested(preference, newValue)
            }
        }
    }

    override fun getSettingTitle(): String {
        return getString(R.string.title_widget_setting)
    }

    override fun createFragment(): WidgetSettingFragment {
        return WidgetSettingFragment()
    }

    override fun getPageName(): String = "桌面小组件"
}
