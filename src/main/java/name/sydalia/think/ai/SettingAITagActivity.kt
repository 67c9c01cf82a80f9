/*
 * Displays one command preference for the AI tag and keeps its summary equal to the stored tag
 * command. The activity names the screen and builds the fragment. The fragment binds the
 * preference, shows a dialog to non-pro users on click, and refreshes the summary on resume and
 * after each change callback.
 */
package name.sydalia.think.ai

import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.Callback
import name.sydalia.think.DialogUtils
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings

class SettingAITagActivity : BaseSettingActivity<SettingAITagActivity.AiTagSettingsFragment>() {

    class AiTagSettingsFragment : BaseSettingActivity.BasePreferenceFragment() {
        /**
         * Resolved lazily on first use, so it must not be touched before the preference XML is
         * inflated; a missing key throws at !! and a preference of another type fails the cast.
         */
        private val preferenceUi: XPreferenceUI by lazy {
            findPreference<Preference>(StorageSettings.Keys.commandPreferenceKey())!! as XPreferenceUI
        }

        private fun onCommandClicked(preference: Preference): Boolean {
            if (!ProManager.getInstance().isPro()) {
                val context = listView.context
                DialogUtils.show(
                    context,
                    "AI 标签",
                    "自定义 AI 标签命令"
                )
            }
            // Returns true for pro and non-pro users alike, reporting the click as handled.
            return true
        }

        override fun getPreferenceXml(): Int = R.xml.setting_ai_tag

        override fun setupPreferences() {
            preferenceUi.setOnPreferenceClickListener { onCommandClicked(it) }
            preferenceUi.setCallback(object : Callback {
                override fun onChanged() {
                    // Refresh the summary on the main thread
                    handler.post { updateCommandSummary() }
                }
            })
        }

        override fun onResume() {
            super.onResume()
            // Rereads the command here so a value saved while the screen was hidden appears on
            // return.
            updateCommandSummary()
        }

        private fun updateCommandSummary() {
            preferenceUi.setSummary(AppSettings.prefs().getAiTagCommand())
        }
    }

    override val screenTitle: String
        get() = "AI 标签"

    override fun getPageName(): String = "AI 标签"

    override fun createSettingsFragment(): AiTagSettingsFragment = AiTagSettingsFragment()

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingAITagActivity::class.java))
        }
    }
}
