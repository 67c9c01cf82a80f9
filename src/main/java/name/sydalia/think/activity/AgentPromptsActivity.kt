/*
 * Builds a paste-ready instruction text for an AI agent, telling it to install a command-line tool
 * and skill and then write the user's cloud sync settings. onCreate asks buildPrompt for a
 * PromptResult. buildPrompt picks S3 before WebDAV, turns the stored config into a shell command
 * with buildS3Command or buildWebDavCommand, and wraps that command with buildInstructions. When
 * no usable cloud config exists, needConfig switches the screen to an empty state whose button
 * leads to the data center; otherwise the copy button puts the text on the clipboard and logs an
 * event. Every argument value in the command passes through shellQuote.
 */
package name.sydalia.think.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.data.export.DataCenterActivity
import name.sydalia.think.entity.S3Cfg

/**
 * inBox Agent 配置引导。
 *
 * 引导用户把这页的完整配置指令交给 AI Agent，
 * 由 Agent 去安装/更新 CLI 与技能，并写入云同步配置。
 */
class AgentPromptsActivity : BaseActivity2() {

    companion object {
        private const val TITLE = "inBox Agent"
        private const val CLIP_LABEL = "inBox Agent 接入配置"
        /**
         * The cloud type's name is appended to this prefix to form the analytics event name, so a
         * type named X logs inbox_agent_copy_X.
         */
        private const val COPY_LABEL_PREFIX = "inbox_agent_copy_"

        fun start(context: Context) {
            context.startActivity(Intent(context, AgentPromptsActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_prompts)
        setupToolbar(true, TITLE)

        val cloudSettings = CloudSettings()
        // Read once at creation and captured by the copy listener, which uses it only to name the
        // analytics event.
        val cloudType = cloudSettings.cloudType()
        val tvPrompt = findViewById<TextView>(R.id.tvPrompt)
        val btCopy = findViewById<MaterialButton>(R.id.btCopy)
        val tvEmpty = findViewById<TextView>(R.id.tvEmpty)
        val btGoConfig = findViewById<MaterialButton>(R.id.btGoConfig)

        val result = buildPrompt(cloudSettings)

        // Each branch sets all four visibilities itself, so what the screen shows does not depend
        // on the layout's defaults.
        if (result.needConfig) {
            tvPrompt.visibility = View.GONE
            btCopy.visibility = View.GONE
            tvEmpty.visibility = View.VISIBLE
            btGoConfig.visibility = View.VISIBLE
            btGoConfig.setOnClickListener { openWebDavConfig(this, it) }
        } else {
            tvPrompt.text = result.text
            tvEmpty.visibility = View.GONE
            btGoConfig.visibility = View.GONE
            tvPrompt.visibility = View.VISIBLE
            btCopy.visibility = View.VISIBLE
            // The listener captures the same result that fills tvPrompt, so the copied text is
            // exactly the text on screen.
            btCopy.setOnClickListener { copyPromptToClipboard(this, result, cloudType, it) }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_doc, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_guide) {
            KeyboardUtils.openUrl(this, "https://docs.notes-app.example/inbox/agent", true)
        }
        // Every item, including the guide, still goes to the base handler, and its return value is
        // passed back.
        return super.onOptionsItemSelected(item)
    }

    override fun pageName(): String = TITLE

    private data class PromptResult(
        val text: String,
        val needConfig: Boolean
    )

    /**
     * S3 is checked first, so when both types report enabled, the S3 command is used. The WebDAV
     * branch reads its config from CloudConfig rather than CloudSettings, and a null config gives
     * the same empty state as having no cloud at all.
     */
    private fun buildPrompt(setting: CloudSettings): PromptResult {
        return when {
            setting.isS3Enabled() -> PromptResult(buildInstructions(buildS3Command(setting.s3Cfg()!!)), false)
            setting.isWebDavEnabled() -> {
                val cfg = CloudConfig().webDavCfg()
                if (cfg == null) {
                    PromptResult("WebDAV 未配置，请先在「数据中心」完成 WebDAV 配置。", true)
                } else {
                    PromptResult(buildInstructions(buildWebDavCommand(cfg)), false)
                }
            }
            else -> PromptResult("请先在「数据中心」配置云盘（S3 或 WebDAV），再来生成提示词。", true)
        }
    }

    private fun openWebDavConfig(activity: AgentPromptsActivity, view: View) {
        // Opens the data center with the category string categoryWebDav and closes this page, so
        // the prompt is built again only when this page is started anew.
        DataCenterActivity.start(activity, "categoryWebDav")
        activity.finish()
    }

    private fun copyPromptToClipboard(
        activity: AgentPromptsActivity,
        result: PromptResult,
        cloudType: CloudStatus,
        view: View
    ) {
        val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(CLIP_LABEL, result.text))
        ToastUtils.show("已复制，发给 AI Agent 即可")
        Analytics.logEvent("$COPY_LABEL_PREFIX${cloudType.name}")
    }

    private fun buildS3Command(cfg: S3Cfg): String {
        // Each flag line ends in a space, backslash and newline so the shell reads the whole
        // command as one. The optional path-style flag brings its own leading continuation and
        // fits between the region and work-dir lines.
        val pathStyle = if (cfg.enablePathStyle) " \\\n  --force-path-style" else ""

        var endpoint = cfg.endpoint.trim()
        if (!endpoint.startsWith("http://") && !endpoint.startsWith("https://")) {
            endpoint = "https://$endpoint"
        }

        // A blank or whitespace-only region is sent as auto.
        val region = cfg.region.ifBlank { "auto" }
        return "sydalia-inbox config init \\\n" +
            "  --cloud-type s3 \\\n" +
            "  --endpoint ${shellQuote(endpoint)} \\\n" +
            "  --bucket ${shellQuote(cfg.bucket)} \\\n" +
            "  --access-key ${shellQuote(cfg.accessKeyId)} \\\n" +
            "  --secret-key ${shellQuote(cfg.secretAccessKey)} \\\n" +
            "  --region ${shellQuote(region)}" +
            pathStyle +
            " \\\n" +
            "  --work-dir ${shellQuote("inBox")}"
    }

    private fun buildWebDavCommand(cfg: WebDavCfg): String {
        return "sydalia-inbox config init \\\n" +
            "  --cloud-type webdav \\\n" +
            "  --url ${shellQuote(cfg.address)} \\\n" +
            "  --username ${shellQuote(cfg.account)} \\\n" +
            "  --password ${shellQuote(cfg.password)} \\\n" +
            "  --work-dir ${shellQuote("inBox")}"
    }

    /**
     * configInit is placed as step 3, between the install steps and the verify step. The last
     * paragraph uses append, so the text ends without a trailing newline.
     */
    private fun buildInstructions(configInit: String): String {
        return buildString {
            appendLine("请帮我配置 inBox 笔记助手。")
            appendLine()
            appendLine("目标：")
            appendLine("1. 安装或更新 sydalia-inbox CLI。")
            appendLine("2. 如果当前 Agent 支持 SkillHub / Skills，请安装或更新 sydalia-inbox skill。")
            appendLine("3. 写入我的云同步配置，并验证连接。")
            appendLine()
            appendLine("注意：下面的配置包含我的云盘密钥，只用于本次配置。不要把密钥展示给无关环境，也不要保存到项目文件里。")
            appendLine()
            appendLine("第 1 步 — 安装或更新 CLI")
            appendLine("npm install -g sydalia-inbox-cli@latest")
            appendLine()
            appendLine("第 2 步 — 安装或更新 skill")
            appendLine("请先检查是否已安装 SkillHub 商店，若未安装，请根据 https://skillhub.cn/install/skillhub.md 安装 SkillHub 商店，但是只安装 CLI，然后安装 sydalia-inbox 技能。若已安装，则直接安装 sydalia-inbox 技能。")
            appendLine("安装技能时，请用 --dir 指向当前 Agent 的 skills 目录，避免默认安装到 ./skills/ 后无法被识别。")
            appendLine()
            appendLine("第 3 步 — 写入云同步配置")
            appendLine(configInit)
            appendLine()
            appendLine("第 4 步 — 验证连接")
            appendLine("sydalia-inbox config test")
            appendLine()
            appendLine("验证成功后，回复：")
            appendLine("inBox 笔记已连接成功，共 N 条笔记。")
            appendLine()
            append("之后请根据 sydalia-inbox skill 读取、搜索、创建、更新、删除笔记和管理盒子。读取免确认；创建、更新、删除笔记或盒子前，必须先展示预览并等我确认。")
        }
    }

    // 用单引号包裹参数，内部单引号转义为 '"'"'，供 shell 命令使用
    private fun shellQuote(value: String): String {
        // The value is trimmed before escaping, so outer spaces in a key or password are dropped;
        // for ab'c the result is 'ab'"'"'c'.
        val escaped = value.trim().replace("'", "'\"'\"'")
        return "'$escaped'"
    }
}
