/*
 * Shows a settings screen for AI batch processing: the activity hosts a preference fragment whose
 * custom switch row is looked up by key from the setting_ai_patch XML. On every resume, and
 * whenever the row's callback reports a change, the switch is reset to the stored aiBatchEnabled
 * flag. A click opens the command editor with a DefaultAiCommand for pro users, and otherwise
 * shows a dialog.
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
import name.sydalia.think.DefaultAiCommand
import name.sydalia.think.DialogUtils
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.StorageSettings

class SettingAIBatchActivity : BaseSettingActivity<SettingAIBatchActivity.BatchSettingsFragment>() {

    companion object {
        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingAIBatchActivity::class.java))
        }
    }

    override fun getToolbarTitle() = "AI 批处理"
    override fun getPageTitle() = "AI 批处理"

    override fun createFragment() = BatchSettingsFragment()

    class BatchSettingsFragment : BasePreferenceFragment() {

        // Lazy, so the lookup first runs in setupPreferences; the !! throws if the XML has no
        // preference with this key, and the cast throws if it is not an XPreferenceUI.
        private val prefUi by lazy {
            findPreference<Preference>(StorageSettings.Keys.aiPrefKey())!! as XPreferenceUI
        }

        override fun getPreferenceXml(): Int = R.xml.setting_ai_patch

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
                    // Posted to the handler, so the switch is refreshed after the change
                    // notification returns instead of inside it.
                    handler.post { updateAiSwitch() }
                }
            })
        }

        private fun handlePreferenceClick(preference: Preference): Boolean {
            if (ProManager.get().isPro) {
                AiCmdEditActivity.start(requireContext(), DefaultAiCommand())
            } else {
                val context = listView.context
                DialogUtils.show(context, "AI 批处理", "自定义 AI 批处理命令")
            }
            // Returning true marks the click as handled in both branches.
            return true
        }

        private fun updateAiSwitch() {
            // The switch always mirrors the stored flag, overriding whatever state the row showed
            // before.
            val enabled = AppSettings.get().aiBatchEnabled()
            prefUi.setChecked(enabled)
        }

    }
}
