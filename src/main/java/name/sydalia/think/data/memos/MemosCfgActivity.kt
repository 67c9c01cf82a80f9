/*
 * Lets the user enter a Memos server address and access token, test them, and store them with a
 * post visibility, a Pro-only switch and the server's reported version. Button clicks go through
 * validateInputs and then to the view model's verify or save. The view model answers through its
 * events stream, and a Success or Migrated event makes persistConfig write the config and close
 * the screen. saveConfig copies the checked address and token into serverAddress and accessToken,
 * and persistConfig reads them back, so a save must come before the success event it handles.
 * onCreate sets the layout before any view lookup, and onResume refetches the server version of an
 * already stored config.
 */
package name.sydalia.think.data.memos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import kotlinx.coroutines.launch
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseUtils
import name.sydalia.think.Logger
import name.sydalia.think.MemosCfgEvent
import name.sydalia.think.MemosVersionApi
import name.sydalia.think.MemosViewModel
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.SessionTracker
import name.sydalia.think.StorageSettings
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.Memos
import name.sydalia.think.entity.Memos.MemosVisibility

/**
 * Screen for creating, testing and deleting the stored Memos connection; its view model is reached
 * through getViewModel, which may return null.
 */
class MemosCfgActivity: BaseActivity<MemosViewModel>() {

    companion object LAUNCHER {
        const val LOG_TAG = "MemosCfg"

        /**
         * Starts the screen with a plain intent carrying no extras; the screen reads its initial
         * state from storage, not from the intent.
         */
        fun start(context: Context) {
            val i = Intent(context, MemosCfgActivity::class.java)
            context.startActivity(i)
        }
    }

    /**
     * 可见性选项初始化
     */
    private fun initVisibilitySpinner() {
        val spinnerVisibility = findViewById<Spinner>(R.id.spinnerVisibility)
        
        // Each label's position is the contract with loadSavedConfig and persistConfig: 0 is
        // PUBLIC, 1 is PROTECTED and 2 is PRIVATE, so reordering these strings changes which
        // visibility gets saved.
        val visibilityOptions = arrayOf("公开", "受保护", "私有")
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, visibilityOptions)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerVisibility.adapter = adapter
    }

    private fun bindExpandToggle() {
        findViewById<LinearLayout>(R.id.expandHeader).setOnClickListener {
            // Passes the activity itself; the toggle flips the shared expanded flag, so each tap
            // alternates between open and closed.
            toggleExpandPanel(this)
        }
    }

    private fun bindClickListeners() {
        findViewById<MaterialButton>(R.id.btnSaveMemos).setOnClickListener {
            saveConfig()
        }

        findViewById<MaterialButton>(R.id.btnTestMemos).setOnClickListener {
            verifyConnection()
        }

        findViewById<MaterialButton>(R.id.btnDeleteMemos).setOnClickListener {
            showDeleteConfirm()
        }
        
        // 文档链接跳转
        findViewById<TextView>(R.id.tvViewDoc).setOnClickListener {
            BaseUtils.openUrl(this, "https://docs.example/inbox/memos.html")
            Analytics.track("guideDocMemos")
        }
        
        // 版本兼容性说明
        findViewById<TextView>(R.id.tvVersionInfo).setOnClickListener {
            showVersionCompatInfo()
        }
    }

    /**
     * 删除配置确认对话框
     */
    private fun showDeleteConfirm() {
        // Deletion happens only on the positive button, and the screen then finishes so the form
        // does not keep showing values that are no longer stored; cancelling only closes the
        // dialog.
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("删除配置")
            .setMessage("确定要删除 Memos 配置吗？删除后需要重新配置才能使用 Memos 功能。")
            .setPositiveButton("删除") { dialog, _ ->
                onDeleteClicked()
                dialog.dismiss()
                finish()
            }
            .setNegativeButton("取消") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    /**
     * 删除配置
     */
    private fun onDeleteClicked() {
        // Removes the stored config through the storage service; the form fields are not cleared
        // here because the caller finishes the activity instead.
        AppServices.storage().deleteMemosConfig()
        ToastUtils.show("🗑️ 配置已删除")
    }

    /**
     * 显示版本兼容性说明
     */
    private fun showVersionCompatInfo() {
        // Static text only; nothing here compares it with the version actually stored.
        val message = """
            📋 Memos 版本兼容性
            
            ✅ 完全支持
            • 0.26.x ~ 0.29.x（V2 API，最新推荐）
            • 0.25.3+（V1 API）
            • 0.21.0（V0 API，老版本用户）
            
            ❌ 不支持
            • 0.22.0 - 0.25.2（API 破坏性变更期）
              如已使用此区间版本，请升级到 0.25.3+ 或 0.26+
            
            📝 说明
            • 0.26+ 认证端点 GET /api/v1/auth/me
            • 0.25.3+ 认证端点 GET /api/v1/auth/sessions/current
            • 0.21.0 认证端点 GET /api/v1/user/me
            • 应用会自动检测并适配不同版本
            • 如遇登录问题，请检查 Memos 服务器版本
        """.trimIndent()
        
        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("版本兼容性")
            .setMessage(message)
            .setPositiveButton("知道了") { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }

    private fun updateSavedUserInfo() {
        // Only Pro users see the whole stored config serialised to JSON; if the lookup or
        // serialisation throws, the view is hidden rather than left with stale text.
        if (ProManager.instance().isPro()) {
            try {
                findViewById<TextView>(R.id.tvSavedUserInfo).text = BaseUtils.gson.toJson(AppServices.storage().getMemosConfig())
                findViewById<TextView>(R.id.tvSavedUserInfo).visibility = View.VISIBLE
            } catch (e: Exception) {
                findViewById<TextView>(R.id.tvSavedUserInfo).visibility = View.GONE
            }
        } else {
            findViewById<TextView>(R.id.tvSavedUserInfo).visibility = View.GONE
        }
    }

    /**
     * 显示服务端版本信息
     */
    private fun showServerVersionInfo(config: Memos.MemosServerConfig) {
        val cardVersion = findViewById<MaterialCardView>(R.id.cardVersion)
        cardVersion.visibility = View.VISIBLE
        
        // A null or empty version falls back to a placeholder and an empty address to a dash, so
        // version "0.26.1" with address "A" shows as "0.26.1 · A".
        val version = config.serverVersion?.takeIf { it.isNotEmpty() } ?: "未检测到版本"
        val address = config.address.takeIf { it.isNotEmpty() } ?: "-"
        
        findViewById<TextView>(R.id.tvServerVersion).text = "${version} · ${address}"
    }

    // 折叠开关
    private var expanded = false

    /**
     * Flips expanded first, then derives the panel visibility and the arrow angle from the new
     * value: open means visible and turned 180 degrees, closed means gone and 0 degrees.
     */
    private fun toggleExpandPanel(activity: MemosCfgActivity) {
        val panel = activity.findViewById<LinearLayout>(R.id.expandPanel)
        val arrow = activity.findViewById<ImageView>(R.id.ivArrow)
        activity.expanded = !activity.expanded
        panel.visibility = if (activity.expanded) View.VISIBLE else View.GONE
        arrow.rotation = if (activity.expanded) 180f else 0f
    }

    /**
     * 加载已保存的配置到UI
     */
    private fun loadSavedConfig() {
        // Fills the form from the stored config; when there is none, the spinner defaults to
        // PRIVATE and the version card stays hidden.
        val config = StorageSettings().getMemosConfig()
        if (config != null) {
            // 加载基础配置
            findViewById<TextInputEditText>(R.id.etMemosAddress).setText(config.address ?: "")
            findViewById<TextInputEditText>(R.id.etAccessToken).setText(config.accessToken ?: "")
            findViewById<SwitchCompat>(R.id.swLifecycle).isChecked = config.disableConfig
            
            // 加载可见性设置
            val visibilityIndex = when (config.visibility ?: MemosVisibility.PRIVATE) {
                MemosVisibility.PUBLIC -> 0
                MemosVisibility.PROTECTED -> 1
                else -> 2
            }
            findViewById<Spinner>(R.id.spinnerVisibility).setSelection(visibilityIndex)
            
            showServerVersionInfo(config)
        } else {
            // 默认设置
            findViewById<Spinner>(R.id.spinnerVisibility).setSelection(2) // 默认私有
            findViewById<MaterialCardView>(R.id.cardVersion).visibility = View.GONE
        }
        
        // Pro版本才显示该开关
        findViewById<SwitchCompat>(R.id.swLifecycle).visibility =
            if (ProManager.instance().isPro()) View.VISIBLE else View.GONE
    }

    /**
     * When getViewModel returns null, no observers are attached, and the save and verify calls are
     * skipped as well.
     */
    private fun observeViewModel() {
        // 观察事件流
        getViewModel()?.let { vm ->
            vm.events().observe(this) { event ->
                when (event) {
                    is MemosCfgEvent.Success -> {
                        ToastUtils.show("✅ 配置成功！请重启 App 生效")
                        Logger.tag(LOG_TAG).info(
                            BaseUtils.gson.toJson(
                                event.user
                            )
                        )
                        // Persists the account case the event reports, the user serialised to JSON
                        // and the user's numeric id; persistConfig also finishes the activity.
                        persistConfig(event.accountCase, BaseUtils.gson.toJson(event.user), event.user.id, event.serverVersion)
                    }
                    is MemosCfgEvent.Migrated -> {
                        // 迁移事件也视为成功
                        ToastUtils.show("✅ 配置成功！请重启 App 生效")
                        // migrated 类型按 MEMOS_V0 统一处理
                        Logger.tag(LOG_TAG).info(
                            BaseUtils.gson.toJson(
                                event.user
                            )
                        )
                        // A migrated account is stored under MEMOS_V0 rather than under an account
                        // case taken from the event.
                        persistConfig(Memos.AccountCase.MEMOS_V0, BaseUtils.gson.toJson(event.user), event.user.id, event.serverVersion)
                    }
                    is MemosCfgEvent.Failure -> {
                        // Failures only show the message; nothing is stored and the screen stays
                        // open for another attempt.
                        ToastUtils.show(event.message)
                    }
                }
            }

            // General messages from the view model are shown as toasts with no further handling.
            vm.messages().observe(this) { msg ->
                ToastUtils.show(msg)
            }
        }
    }

    /**
     * Builds the config from the address and token remembered by saveConfig plus the current
     * spinner and switch state. It then saves it, records the address, refreshes the Pro info view
     * and closes the screen.
     */
    private fun persistConfig(accountCase: Memos.AccountCase, userString: String, userId: Long, serverVersion: String? = null) {
        // Maps spinner positions back to visibilities in the same order as initVisibilitySpinner;
        // any other position, such as -1 when nothing is selected, falls back to PRIVATE.
        val visibility = when (findViewById<Spinner>(R.id.spinnerVisibility).selectedItemPosition) {
            0 -> MemosVisibility.PUBLIC
            1 -> MemosVisibility.PROTECTED
            2 -> MemosVisibility.PRIVATE
            else -> MemosVisibility.PRIVATE
        }
        val tmpConfig = Memos.MemosServerConfig(serverAddress, accessToken).apply {
            disableConfig = findViewById<SwitchCompat>(R.id.swLifecycle).isChecked
            this.accountCase = accountCase.name
            this.userString = userString
            // The id is stored as text, so 42L becomes "42".
            this.userId = userId.toString()
            this.visibility = visibility
            this.serverVersion = serverVersion
        }
        AppSettings.store().saveMemosConfig(tmpConfig)
        SessionTracker.record(serverAddress)
        updateSavedUserInfo()
        finish()
    }

    // 记录当前保存的地址与token（用于成功后持久化）
    private var serverAddress: String = ""
    /**
     * Both fields start empty and are written only in saveConfig; persistConfig uses whatever they
     * hold when an event arrives.
     */
    private var accessToken: String = ""

    /**
     * 保存配置。
     */
    private fun saveConfig() {
        // A null result means validation has already set an error on a field, so the save stops
        // without calling the view model.
        val validated = validateInputs() ?: return
        val (address, token) = validated
        BaseUtils.hideKeyboard(findViewById<TextInputEditText>(R.id.etMemosAddress))
        // Remembered before the asynchronous save so persistConfig can rebuild the config when the
        // success event comes back.
        serverAddress = address
        accessToken = token

        getViewModel()?.save(address, token)
    }

    /**
     * 校验连接。
     */
    private fun verifyConnection() {
        val validated = validateInputs() ?: return
        val (address, token) = validated
        BaseUtils.hideKeyboard(findViewById<TextInputEditText>(R.id.etMemosAddress))

        // Unlike saveConfig, this does not update serverAddress or accessToken.
        getViewModel()?.verify(address, token)
    }

    /**
     * 校验输入。
     */
    private fun validateInputs(): Pair<String, String>? {
        // Both inputs are trimmed, so a token made only of spaces counts as empty.
        val address = findViewById<TextInputEditText>(R.id.etMemosAddress).text.toString().trim()
        val token = findViewById<TextInputEditText>(R.id.etAccessToken).text.toString().trim()

        // Checks run in the order address, token, then URL format, and stop at the first failure
        // after setting the error on the matching input layout.
        if (address.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilMemosAddress).error = "⚠️ 请输入服务器地址"
            return null
        }
        if (token.isEmpty()) {
            findViewById<TextInputLayout>(R.id.tilAccessToken).error = "⚠️ 请输入 Access Token"
            return null
        }

        val normalizedAddress = if (Patterns.WEB_URL.matcher(address).matches()) {
            if (!address.endsWith("/")) "$address/" else address
        } else {
            findViewById<TextInputLayout>(R.id.tilMemosAddress).error = "⚠️ 请输入有效的服务器地址 (如: https://memos.example.com/)"
            return null
        }
        return normalizedAddress to token
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Pre-action - 初始化
        setupToolbar(true, "Memos 配置")
        // The layout must be set before the helpers below look up views; loadSavedConfig runs
        // after initVisibilitySpinner so that its setSelection finds an adapter with three
        // entries.
        setContentView(R.layout.activity_memos)
        
        // 初始化可见性选项
        initVisibilitySpinner()

        // 折叠开关
        bindExpandToggle()
        
        // 初始化事件
        bindClickListeners()
        
        // 加载已保存的配置
        loadSavedConfig()
        
        // 观察ViewModel状态
        observeViewModel()
        
        // 显示已保存的用户信息
        updateSavedUserInfo()
    }

    /**
     * Runs after onCreate on first display too, so the version is refetched each time the screen
     * becomes visible.
     */
    override fun onResume() {
        super.onResume()
        // onResume 刷新服务端版本
        refreshServerVersion()
    }

    /**
     * 刷新服务端版本号（onResume调用）
     */
    private fun refreshServerVersion() {
        // There is nothing to refresh without a stored config that has both an address and a
        // token.
        val config = AppServices.storage().getMemosConfig() ?: return
        
        // 检查配置是否完整
        if (config.address.isEmpty() || config.accessToken.isEmpty()) return
        
        Logger.tag(LOG_TAG).debug("onResume 刷新服务端版本")
        
        // lifecycleScope runs on the main dispatcher, so the view updates below run on the UI
        // thread, and it is cancelled when the screen is destroyed.
        lifecycleScope.launch {
            val version = MemosVersionApi.instance().fetchServerVersion(config)
            // Storage and UI change only when a version came back and differs from the stored one;
            // a null result leaves everything as it is.
            if (version != null && version != config.serverVersion) {
                // 版本有更新，更新配置并刷新 UI
                Logger.tag(LOG_TAG).log("服务端版本更新: ${config.serverVersion} -> $version")
                // The loaded config object is changed in place and saved back, so the refreshed
                // card and the Pro JSON view both show the new version.
                config.serverVersion = version
                AppSettings.store().saveMemosConfig(config)
                
                // 更新 UI
                showServerVersionInfo(config)
                updateSavedUserInfo()
            }
        }
    }

}
