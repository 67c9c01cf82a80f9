/*
 * Settings screen built on BaseSettingActivity, with its preferences inflated from
 * R.xml.setting_input_layout. The toolbar title comes from R.string.title_toolbar, and the nested
 * fragment wires the "toolbarOrderEditor" preference so that a click opens ToolbarEditorActivity.
 * The class is marked deprecated, but Launcher.start still opens it with a plain Intent.
 */
package name.sydalia.think.main.input

import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.R
import name.sydalia.think.setting.ToolbarEditorActivity

@Deprecated("入口已改为直接跳转 ToolbarEditorActivity，此类不再使用")
class SettingInputActivity : BaseSettingActivity<SettingInputActivity.PreferenceFragment>() {

    companion object Launcher {
        fun start(context: Context) {
            val intent = Intent(context, SettingInputActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun getToolbarTitle(): String = getString(R.string.title_toolbar)

    override fun createFragment(): PreferenceFragment = PreferenceFragment()

    class PreferenceFragment : BaseSettingActivity.BasePreferenceFragment() {
        // The lookup is lazy so it runs on first use inside setupPreferences, after the XML is
        // inflated. The !! throws if the key is missing from the XML, and the cast throws if that
        // preference is not an XPreferenceUI.
        private val preferenceUi: XPreferenceUI by lazy {
            findPreference<Preference>("toolbarOrderEditor")!! as XPreferenceUI
        }

        override fun setupPreferences() {
            getToolbarOrderPref().setOnPreferenceClickListener { _: Preference ->
                ToolbarEditorActivity.start(requireContext())
                // Returning true marks the click as handled, so the preference's default click
                // handling does not run.
                true
            }

            setupExtras()
        }

        private fun getToolbarOrderPref(): XPreferenceUI = preferenceUi

        private fun setupExtras() {
        }

        override fun getPreferenceXml(): Int = R.xml.setting_input_layout
    }
}
