/*
 * Provides a settings screen where the user enters an API key, a request host and a model name for
 * the AI service, then saves them. AiConfigFragment loads the stored XAiConfig and the matching
 * preset IAiType in onPreferenceSetup, and each preference click opens an input dialog. Confirming
 * a dialog writes the value into the config field or a preference summary, calls saveConfig to
 * persist the config and reload AiManager, then calls refreshSummaries. saveConfig reads the host
 * and model back from the preference summaries, so each dialog sets its summary before saving.
 */
package name.sydalia.think.ai

import android.content.Context
import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceTip
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AiManager
import name.sydalia.think.Analytics
import name.sydalia.think.AppDialog
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.BoxLimitConfig
import name.sydalia.think.Callback
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DialogView
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.ai.entity.IAiType
import name.sydalia.think.ai.entity.XAiConfig

class SettingAIConfigActivity : BaseSettingActivity<SettingAIConfigActivity.AiConfigFragment>() {
    companion object {
        /**
         * Starts the screen from any Context; the Intent carries no extras.
         */
        fun launch(context: Context) {
            val intent = Intent(context, SettingAIConfigActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Holds the editable config and the preset provider in fields that the dialogs and
     * refreshSummaries share.
     */
    class AiConfigFragment : BaseSettingActivity.BasePreferenceFragment() {
        /**
         * Each lookup throws if its key is missing from the preference XML, and it runs on first
         * use, after the preferences are inflated.
         */
        private val deepSeekApiKeyPref by lazy { findPreference<XPreferenceUI>("keyDeepSeekApiKey")!! }
        private val customHostPref by lazy { findPreference<XPreferenceUI>("keyCustomHost")!! }
        private val customModelPref by lazy { findPreference<XPreferenceUI>("keyCustomModel")!! }
        private val keyTipPref by lazy { findPreference<XPreferenceTip>("keyAiConfigTip")!! }
        private val deepSeekCategory by lazy { findPreference<XCategoryUI>("categoryDeepSeek")!! }

        /**
         * Stays null until onPreferenceSetup loads it; saveConfig force-unwraps it, so saving
         * before setup throws.
         */
        private var config: XAiConfig? = null
        private var aiType: IAiType? = null
        /**
         * Holds the key the next saveConfig writes into config; an empty string is stored when it
         * is null.
         */
        private var apiToken: String? = null

        /**
         * A stored host made only of spaces counts as unset, so aiType's preset host is used; with
         * neither, the result is "".
         */
        private fun resolveHost(): String {
            val hasCustomHost = !config?.aiHost.isNullOrBlank()
            return if (hasCustomHost) {
                config?.aiHost ?: ""
            } else {
                aiType?.aiHost ?: ""
            }
        }

        /**
         * Unlike the host, this checks for an empty value rather than a blank one, so a model name
         * of spaces is kept as custom; when the model is empty, the first preset model is used.
         */
        private fun resolveModel(): String {
            val hasCustomModel = !config?.aiModule.isNullOrEmpty()
            return if (hasCustomModel) {
                config?.aiModule ?: ""
            } else {
                aiType?.aiModels?.firstOrNull() ?: ""
            }
        }

        /**
         * Host and model come from the preference summaries rather than from fields, so whatever a
         * summary shows is what gets stored.
         */
        private fun saveConfig() {
            config?.apiToken = apiToken ?: ""
            config?.aiHost = customHostPref.summary.toString()
            config?.aiModule = customModelPref.summary.toString()
            AppSettings.getStore().saveAiConfig(config!!)
            AiManager.getInstance().reload()
        }

        /**
         * Redraws all three summaries from config and marks the key preference with an indicator
         * while no key is set.
         */
        private fun refreshSummaries() {
            if (config?.apiToken.isNullOrEmpty()) {
                deepSeekApiKeyPref.showIndicator()
            } else {
                deepSeekApiKeyPref.hideIndicator()
            }
            deepSeekApiKeyPref.setSummary(
                if (config?.apiToken.isNullOrEmpty()) {
                    "请设置 Api Key"
                } else {
                    // A 10-character key "abcdefghij" is shown as "abcd********ghij"; a key of 8
                    // characters or fewer is shown in full.
                    val token = config?.apiToken ?: ""
                    // Only the first and last four characters of a longer key are shown
                    if (token.length <= 8) token
                    else "${token.substring(0, 4)}********${token.substring(token.length - 4)}"
                }
            )
            customHostPref.setSummary(resolveHost())
            customModelPref.setSummary(resolveModel())

            // Runs on every refresh and replaces the listener each time, so only one tip dialog
            // opens per click.
            deepSeekCategory.setOnTipClickListener { _ ->
                val tip =
                    "使用 AI 能力需要配置你自己的 API Key。支持 DeepSeek、Kimi、OpenAI、硅基流动等兼容 OpenAI 协议的服务商，通过设置 Host、模型名与 Api Key 完成配置。"
                MaterialDialog.Builder(requireContext())
                    .title("说明")
                    .message(tip)
                    .confirmButton()
                    .show()
            }
        }

        /**
         * autoDismiss(false) keeps the dialog open until the callback dismisses it after saving.
         */
        private fun showApiKeyDialog() {
            DialogBuilder.Builder(requireContext())
                .title("设置 Api Key")
                .positiveText(R.string.action_confirm)
                .cancelButton()
                .input(config?.apiToken)
                .cancelable(false)
                .autoDismiss(false)
                .inputCallback(object : DialogBuilder.InputCallback {
                    override fun onInput(input: String, view: DialogView, dialog: AppDialog) {
                        // Set before saveConfig because saveConfig copies this field into config.
                        apiToken = input.trim()
                        saveConfig()
                        dialog.dismiss()
                        refreshSummaries()
                    }
                })
                .show()
        }

        private fun showHostDialog() {
            DialogBuilder.Builder(requireContext())
                .title("设置 Api Host 地址")
                .positiveText(R.string.action_confirm)
                .cancelButton()
                .input(resolveHost())
                .message("发起请求的基础地址，如 https://api.openai.com/v1")
                .cancelable(false)
                .autoDismiss(false)
                .inputCallback(object : DialogBuilder.InputCallback {
                    override fun onInput(input: String, view: DialogView, dialog: AppDialog) {
                        // On a bad value the tip is shown and the method returns, so the dialog
                        // stays open and nothing is saved.
                        if (!KeyboardUtils.isValidUrl(input)) {
                            view.setTip("Host 地址格式不正确")
                            return
                        }
                        if (input.contains("chat/completions")) {
                            view.setTip("Host 地址不要包含 chat/completions ")
                            return
                        }
                        // The summary must hold the new host before saveConfig, since that is
                        // where saveConfig reads it.
                        customHostPref.setSummary(input.trim())
                        saveConfig()
                        dialog.dismiss()
                        refreshSummaries()
                    }
                })
                .neutralButton("重置", object : DialogBuilder.ButtonCallback {
                    override fun onClick(view: View, dialog: DialogBuilder) {
                        // Only fills the input with the preset host; nothing is saved until the
                        // user confirms.
                        val defaultHost = aiType?.aiHost ?: ""
                        dialog.setInput(defaultHost)
                    }
                })
                .show()
        }

        private fun showModelDialog() {
            DialogBuilder.Builder(requireContext())
                .title("设置模型名称")
                .positiveText(R.string.action_confirm)
                .cancelButton()
                .message("模型名称，如 gpt-3.5-turbo，默认使用 deepseek-v4-flash")
                .input(resolveModel())
                .cancelable(false)
                .autoDismiss(false)
                .inputCallback(object : DialogBuilder.InputCallback {
                    override fun onInput(input: String, view: DialogView, dialog: AppDialog) {
                        // An empty entry is saved as an empty model, and the next refresh then
                        // shows the first preset model.
                        customModelPref.setSummary(input.trim())
                        saveConfig()
                        dialog.dismiss()
                        refreshSummaries()
                    }
                })
                .neutralButton("重置", object : DialogBuilder.ButtonCallback {
                    override fun onClick(view: View, dialog: DialogBuilder) {
                        // Fills the input with the first preset model, or "" when no preset is
                        // known.
                        val defaultModel = aiType?.aiModels?.firstOrNull() ?: ""
                        dialog.setInput(defaultModel)
                    }
                })
                .show()
        }

        /**
         * Loads config before wiring the listeners, so every dialog and save sees a non-null
         * config.
         */
        override fun onPreferenceSetup() {
            keyTipPref.setTip(getString(R.string.ai_config_key_tip))

            config = AppSettings.getStore().getAiConfig() ?: XAiConfig()
            // Copied so that saving host or model before editing the key keeps the stored key.
            apiToken = config?.apiToken

            val aiType = AppSettings.getStore().getAiType()
            // Matches the stored type id against the known presets; with no match, aiType stays
            // null and every default becomes "".
            this.aiType = BoxLimitConfig.aiTypes().find { it.aiType == aiType }

            deepSeekApiKeyPref.setOnPreferenceClickListener {
                showApiKeyDialog()
                true
            }
            customHostPref.setOnPreferenceClickListener {
                showHostDialog()
                true
            }
            customModelPref.setOnPreferenceClickListener {
                showModelDialog()
                true
            }
            // Summaries are filled in once the preference reports back
            customModelPref.setCallback(object : Callback {
                override fun onCallback() {
                    // Posting defers the refresh to a later pass of the message loop instead of
                    // running it inside the preference's callback.
                    handler.post {  refreshSummaries() }
                }
            })
        }

        override fun getPreferenceResId(): Int {
            return R.xml.setting_ai_config
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Puts the guide entry from menu_doc into the toolbar.
        menuInflater.inflate(R.menu.menu_doc, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Opens the guide page and logs an event, then still lets super handle the item and return
        // the result.
        if (item.itemId == R.id.menu_guide) {
            KeyboardUtils.openUrl(this, "https://docs.example/inbox/ai_kimi.html")
            Analytics.logEvent("guideDoc")
        }

        return super.onOptionsItemSelected(item)
    }

    override fun getPageTitle(): String {
        return "AI 模型配置"
    }

    override fun getSubtitle(): String {
        return "AI 设置"
    }

    /**
     * Called by BaseSettingActivity to get the fragment that shows the preference list.
     */
    override fun createFragment(): AiConfigFragment {
        return AiConfigFragment()
    }
}
