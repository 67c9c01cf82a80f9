/*
 * Displays one command preference for the AI title and keeps its summary equal to the stored title
 * command. The activity names the screen and builds the fragment. The fragment binds the
 * preference, shows a pro prompt anchored on its list to non-pro users on click, and refreshes the
 * summary on resume and after each change callback.
 */
package name.sydalia.think.ai

import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import name.sydalia.account.pay.PayActivity
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.Callback
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings

class SettingAITitleActivity : BaseSettingActivity<SettingAITitleActivity.AiTitleSettingsFragment>() {

    class AiTitleSettingsFragment : BaseSettingActivity.BasePreferenceFragment() {

        /**
         * Looked up lazily by the shared command key, so first use must follow inflation of
         * setting_ai_title; a missing key or a preference that is not an XPreferenceUI throws.
         */
        private val preferenceUi: XPreferenceUI by lazy {
            findPreference<Preference>(StorageSettings.Keys.commandPreferenceKey())!! as XPreferenceUI
        }

        private fun onCommandClicked(preference: Preference): Boolean {
            if (!ProManager.getInstance().isPro()) {
                PayActivity.showProPrompt(listView, "修改文字命令为 PRO 功能")
            }
            // Consumes the click in every case; the prompt is the only extra step for non-pro
            // users.
            return true
        }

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
            updateCommandSummary()
        }

        override fun getPreferenceXml(): Int = R.xml.setting_ai_title

        private fun updateCommandSummary() {
            // Summary text comes from getAiTitleCommand, and each call replaces the previous
            // summary.
            preferenceUi.setSummary(AppSettings.prefs().getAiTitleCommand())
        }
    }

    override val screenTitle: String
        get() = "AI 标题"

    override fun getPageName(): String = "AI 批注"

    override fun createSettingsFragment(): AiTitleSettingsFragment = AiTitleSettingsFragment()

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, SettingAITitleActivity::class.java))
        }
    }
}
