/*
 * Shows a settings screen for AI comments: the activity hosts a preference fragment whose custom
 * switch row is looked up by key from the setting_ai_comment XML. On every resume, and whenever
 * the row's callback reports a change, the switch is reset to the stored aiCommentEnabled flag. A
 * click from a non-pro user shows a dialog.
 */
package name.sydalia.think.ai

import android.content.Context
import android.content.Intent
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BaseSettingActivity.BasePreferenceFragment
import name.sydalia.think.Callback
import name.sydalia.think.DialogUtils
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings

class SettingAICommentActivity : BaseSettingActivity<SettingAICommentActivity.CommentSettingsFragment>() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingAICommentActivity::class.java))
        }
    }

    override fun getToolbarTitle() = "AI 批注"
    override fun getPageTitle() = "AI 批注"

    override fun createFragment() = CommentSettingsFragment()

    class CommentSettingsFragment : BasePreferenceFragment() {

        // Lazy, so first resolved in setupPreferences; the !! throws if no preference has this
        // key, and the cast throws if it is not an XPreferenceUI.
        private val prefUi by lazy {
            findPreference<Preference>(StorageSettings.Keys.aiPrefKey())!! as XPreferenceUI
        }

        override fun getPreferenceXml(): Int = R.xml.setting_ai_comment

        override fun onResume() {
            super.onResume()
            updateAiSwitch()
        }

        override fun setupPreferences() {
            prefUi.setOnPreferenceClickListener { preference ->
                handlePreferenceClick(preference)
            }
            prefUi.setCallback(object : Callback {
                override fun onChanged() {
                    // Deferred through the handler so the switch is set after the change
                    // notification has returned.
                    handler.post { updateAiSwitch() }
                }
            })
        }

        private fun handlePreferenceClick(preference: Preference): Boolean {
            // Pro users get no action here beyond the click being consumed; only non-pro users see
            // the dialog.
            if (!ProManager.get().isPro) {
                val context = listView.context
                DialogUtils.show(context, "AI 批注", "自定义 AI 批注命令")
            }
            return true
        }

        private fun updateAiSwitch() {
            val enabled = AppSettings.get().aiCommentEnabled()
            prefUi.setChecked(enabled)
        }
    }
}
