/*
 * Shows and edits the signed-in user's account page: email, nickname, avatar, API token, PRO
 * status, voice quota and AI token quota. onCreate sets the layout, wires listeners and LiveData
 * observers on AccountInfoViewModel, fills the views, then asks the view model to refresh. The
 * session, nickname and avatar observers redraw parts of the page when the view model publishes
 * new values. Avatar changes come from two places: the delete dialog, or picker results handled in
 * onActivityResult, which copy the image to internal storage and pass the path to the view model.
 * The quota views are re-read on every resume.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import name.sydalia.account.entity.AccountSession
import name.sydalia.account.pay.PayActivity
import name.sydalia.think.App
import name.sydalia.think.BaseActivity
import name.sydalia.think.BoxLimitConfig
import name.sydalia.think.ConfigHolder
import name.sydalia.think.DateUtils
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DimenUtils
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.SessionTracker
import name.sydalia.think.TipFragment
import name.sydalia.think.ToastUtils
import name.sydalia.think.TokenQuotaStore
import name.sydalia.think.TokenUsageStore
import name.sydalia.think.Tracker
import name.sydalia.think.ViewVisibility
import name.sydalia.think.AccountStore
import name.sydalia.think.AccountInfoViewModel
import name.sydalia.think.AppFiles
import name.sydalia.think.ImagePicker
import name.sydalia.think.ViewUtils

class AccountInfoActivity : BaseActivity<AccountInfoViewModel>() {

    /**
     * Null until the end of onCreate, so the safe call in the avatar dialog does nothing before
     * then.
     */
    private var imagePicker: ImagePicker? = null
    /**
     * The three stores are created on first use, from refreshAccountPage or
     * refreshTokenQuotaStatus.
     */
    private val accountStore by lazy { AccountStore() }
    private val quotaStore by lazy { TokenQuotaStore() }
    private val usageStore by lazy { TokenUsageStore() }
    /**
     * Logger tag for the quota and avatar messages below.
     */
    val tag = "AccountInfoActivity"

    companion object {
        /**
         * Opens the page only for a logged-in user; otherwise it shows a toast and starts nothing.
         */
        fun start(context: Context) {
            //用户还未登录则提示先登录
            if (!ProManager.instance().isLoggedIn) {
                ToastUtils.show("请先登录 inBox")
                return
            }
            val intent = Intent(context, AccountInfoActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * 刷新账户页语音额度与 AI Token 额度展示。
     */
    private fun refreshAccountPage() {
        // When the voice quota is hidden, the early return also skips refreshTokenQuotaStatus, so
        // the token quota text is not updated in that case.
        if (!ProManager.instance().isPro || BoxLimitConfig.isLimited()) {
            findViewById<LinearLayout>(R.id.llVoiceQuota).visibility = View.GONE
            return
        }
        // Runs from setupViews, updateAccountInfo and onResume, so the stores are read again on
        // each of these calls.
        findViewById<LinearLayout>(R.id.llVoiceQuota).visibility = View.VISIBLE
        val quota = accountStore.voiceQuota(this)
        findViewById<TextView>(R.id.tvVoiceQuotaRemaining).text = quota.remainingText
        findViewById<TextView>(R.id.tvVoiceQuotaTotal).text = quota.totalText
        findViewById<TextView>(R.id.tvVoiceQuotaUsed).text = quota.usedText
        findViewById<TextView>(R.id.tvVoiceQuotaPercent).text = quota.percentText
        refreshTokenQuotaStatus()
        Logger.forTag(tag).info(
            "刷新账户页语音额度 tier=${quota.tier} enabled=${quota.enabled} " +
                "remainingSeconds=${quota.remainingSeconds} " +
                "totalSeconds=${quota.totalSeconds} remainingCount=${quota.remainingCount}"
        )
    }

    //一些view设置等简单操作
    private fun setupViews() {
        val tvDesc = findViewById<TextView>(R.id.tvDesc)
        ViewUtils.highlight(tvDesc)
        //PRO 用户可修改昵称
        if (ProManager.instance().isPro) {
            findViewById<LinearLayout>(R.id.llNickname).visibility = View.VISIBLE
        }
        refreshAccountPage()
    }

    /**
     * The positive button doubles as cancel when no avatar path is saved, and as delete when one
     * is; the negative button opens the picker.
     */
    private fun showAvatarDialog() {
        //已设置的头像地址
        val avatarPath = ConfigHolder().avatarPath()
        val hasAvatar = avatarPath.isNotBlank()
        TipFragment.Builder(this)
            .title("说明")
            .message("inBox 不支持裁剪图片，请你提前裁剪好图片。\n\n选择的头像将会在分享页面和编辑框中使用。\n头像地址： $avatarPath")
            .positive(
                if (hasAvatar) "删除头像" else "取消"
            ) { _, _ ->
                //点击positive按钮 说明 有删除操作
                //如果之前头像存在才弹窗询问是否删除
                if (hasAvatar) {
                    MaterialDialog
                        .DialogBuilder(this@AccountInfoActivity)
                        .title("确定要删除头像吗？")
                        .positiveButton(R.string.action_delete) { _, _ ->
                            File(avatarPath).delete()
                            ConfigHolder().clearAvatarPath()
                            // Passing an empty path makes the avatar observer reset the icon and
                            // show the deleted toast.
                            getViewModel().updateAvatar("")
                        }
                        .build()
                        .show()
                }
            }
            .negative(
                "选择头像"
            ) { _, _ ->
            imagePicker?.openPicker(true)
            }
            .show(this)
    }

    /**
     * 展示修改昵称弹窗
     */
    private fun showNicknameDialog() {
        // The submitted text goes straight to the view model; the nickname observer then redraws
        // the label.
        DialogBuilder
            .Input(this).title("修改昵称").hint("请输入昵称").confirm("确认")
            .prefill(ProManager.instance().nickname)
            .build()
            .onSubmit { input, view, dialog ->
                getViewModel().updateNickname(input)
            }.show()
    }

    /**
     * Each view must exist when this runs, so it has to be called after setContentView.
     */
    private fun bindClickListeners() {
        //点击修改头像弹窗
        findViewById<LinearLayout>(R.id.llAvatar).setOnClickListener {
            showAvatarDialog()
            Tracker.track("修改头像")
        }
        //点击修改用户名 弹窗
        findViewById<LinearLayout>(R.id.llNickname).setOnClickListener {
            showNicknameDialog()
            Tracker.track("修改昵称")
        }
        //点击查看PRO
        findViewById<LinearLayout>(R.id.llViewPro).setOnClickListener {
            // All three PRO entry points open the same payment screen with the same argument.
            PayActivity.start(this, 2)
            Tracker.track("查看 PRO")
        }
        //点击激活PRO
        findViewById<LinearLayout>(R.id.llProPrompt).setOnClickListener {
            PayActivity.start(this, 2)
            Tracker.track("激活 PRO 提示卡")
        }
        //点击激活PRO
        findViewById<MaterialButton>(R.id.tvProPromptAction).setOnClickListener {
            PayActivity.start(this, 2)
            Tracker.track("激活 PRO 提示卡")
        }

        // 观察ViewModel传回的数据（account信息，昵称，头像）
        //用户信息
        getViewModel().session.observe(this) {
            // Null sessions are passed through; updateAccountInfo handles them with safe calls.
            updateAccountInfo(it)
        }
        //昵称
        getViewModel().nickname.observe(this) {
            if (it.isNullOrBlank()) {
                findViewById<TextView>(R.id.tvNickname).text = "未命名"
            } else {
                findViewById<TextView>(R.id.tvNickname).text = it
            }
        }
        /**
         * 头像：显示头像并提示设置结果
         */
        getViewModel().avatar
            .observe(this) {
                updateAvatar(it)
                if (!it.isNullOrEmpty()) {
                    // Fires on every avatar emission, including the empty path sent after a
                    // delete.
                    ToastUtils.show("已设置")
                } else {
                    ToastUtils.show("已删除")
                }
            }
        findViewById<View>(R.id.tvCopyAPI).setOnClickListener {
            // Copies the full token from the session, while tvApiToken shows only the masked form;
            // a null session copies an empty string.
            KeyboardUtils.copy(this, getViewModel().session.value?.token.orEmpty())
            ToastUtils.show("已复制")
        }
        findViewById<View>(R.id.tvExit).setOnClickListener {
            MaterialDialog
                .DialogBuilder(this)
                .title("确定要退出登录吗？")
                .withSubtitle("退出后部分功能将不可用")
                .positiveButton(R.string.action_confirm) { _, _ ->
                    getViewModel().logout()
                }
                .build()
                .show()
        }
    }

    /**
     * With no path, the default icon is shown and any earlier click handler is removed. With a
     * path, the image is loaded and clicks go to ProManager's avatarListener with that path.
     */
    private fun updateAvatar(it: String?) {
        if (it.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.ivAvatar)
                .setImageResource(R.drawable.ic_baseline_account_circle_24)
            findViewById<ImageView>(R.id.ivAvatar).setOnClickListener(null)
        } else {
            KeyboardUtils.loadImage(it, findViewById<ImageView>(R.id.ivAvatar), false)
            // The click listener is attached only when an avatar path is present, and removed above
            // when it is not.
            findViewById<ImageView>(R.id.ivAvatar).setOnClickListener { _ ->
                ProManager.instance().avatarListener?.onAvatarClick(this@AccountInfoActivity, it)
            }
        }
    }

    /**
     * 显示本地保存的账户信息
     */
    private fun updateAccountInfo(session: AccountSession?) {
        // The avatar is read from ConfigHolder rather than from the session.
        findViewById<TextView>(R.id.tvEmailValue).text = session?.email
        updateAvatar(ConfigHolder().avatarPath())
        //PRO用户才可以点击改头像
        ViewVisibility.setVisible(findViewById<LinearLayout>(R.id.llAvatar), ProManager.instance().isPro)
        DimenUtils.setIcon(findViewById(R.id.tvEmailValue), R.drawable.ic_copy, 16, 4, R.color.colorIcon)
        findViewById<TextView>(R.id.tvEmailValue).setOnClickListener {
            // A null email leaves the clipboard unchanged and skips the toast.
            KeyboardUtils.copy(this, session?.email ?: return@setOnClickListener)
            ToastUtils.show("已复制")
        }
        findViewById<TextView>(R.id.tvApiToken).text =
            SessionTracker.mask(session?.token)

        //开放的用户模块，只对PRO用户提供
        if (ProManager.instance().isPro) {
            findViewById<LinearLayout>(R.id.llApi).visibility = View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.llApi).visibility = View.GONE
        }

        ViewUtils.linkify(findViewById(R.id.tvAboutApi))
        // Without a session the creation date keeps whatever text it already had.
        if (session != null) {
            val createdAt = session.createdAt
            findViewById<TextView>(R.id.tvCreatedAt).text = DateUtils.format(createdAt)
        }
        //昵称
        if (session?.nickname.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tvNickname).text = "未命名"
        } else {
            findViewById<TextView>(R.id.tvNickname).text = session?.nickname
        }

        val status = session?.status
        val pro: Boolean
        // A null status counts as not PRO.
        if (status?.isPro() == true) {
            pro = true
        } else {
            pro = false
        }

        //如果用户已激活pro
        if (pro) {
            val dealLineTime = session?.dealLineTime
            findViewById<TextView>(R.id.tvProStatus).let { it ->
                it.setText(R.string.title_pro)
                ViewUtils.highlight(it)
            }
            findViewById<LinearLayout>(R.id.llProDeadline).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tvProDeadline).text = dealLineTime
            findViewById<LinearLayout>(R.id.llProPrompt).visibility = View.GONE
        } else {
            findViewById<TextView>(R.id.tvProStatus).setText(R.string.title_free)
            findViewById<LinearLayout>(R.id.llProDeadline).visibility = View.GONE
            findViewById<LinearLayout>(R.id.llProPrompt).visibility = View.VISIBLE
            // An expired status switches the card to renewal wording; any other non-PRO status
            // gets the introduction wording.
            if (status?.isOverTime() == true) {
                findViewById<TextView>(R.id.tvProPromptDesc).text =
                    "PRO 已过期，续费后恢复所有功能"
                findViewById<MaterialButton>(R.id.tvProPromptAction).text =
                    "去续费"
            } else {
                findViewById<TextView>(R.id.tvProPromptDesc).text =
                    "开通 PRO 功能，解锁全部功能。"
                findViewById<MaterialButton>(R.id.tvProPromptAction).text =
                    "去了解"
            }
            // When this flag is true, the action button is hidden, but the card itself stays
            // visible.
            if (ProManager.instance().shouldShowProPrompt) {
                ViewVisibility.setVisible(findViewById<MaterialButton>(R.id.tvProPromptAction), false)
            }
        }
        // Re-reads the quota views, since the PRO state may have changed with the new session.
        refreshAccountPage()
    }

    /**
     * 点击关于API
     */
    fun clickAboutApi(view: View) {
        // Opens a fixed documentation address through KeyboardUtils.href.
        val url = "https://doc.example/inbox/api.html"
        KeyboardUtils.href(this, url)
    }

    override fun onToolbarBackClick() {
        super.onToolbarBackClick()
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Picker handling and file copying run on the IO dispatcher; view and view model updates
        // switch back to Main.
        lifecycleScope.launch(Dispatchers.IO) {
            imagePicker?.handleResult(requestCode, resultCode, data)?.let { result ->
                if (result.isEmpty()) return@launch
                // Only the first picked resource is used, and an empty result list ends the work
                // with no toast.
                val resInfo = result.first()
                val type = resInfo.resourceType
                try {
                    // A content URI is copied into an internal file first; a failed copy leaves
                    // src empty, which is logged here and reported as a failure on the main
                    // thread.
                    if (null != resInfo.pathUri) {/// 由系统分享而来
                        // content uri 需要先保存为内部文件
                        val saveFile = imagePicker
                            ?.saveToInnerFile(App.instance(), resInfo.pathUri!!, type)
                        Logger.forTag(tag)
                            .debug("系统分享而来  write innerFile uri is ${resInfo.pathUri} >> saveFile is  $saveFile")
                        resInfo.src = saveFile ?: ""
                        if (resInfo.src.isEmpty()) {
                            Logger.error(tag, "从系统分享获取图片时异常")
                        }
                    } else {
                        //直接使用本地文件路径
                        val file = File(resInfo.src)
                        // A plain file path is copied into internal storage, so the saved avatar
                        // does not depend on the source file.
                        val saveFile = AppFiles.instance().copyToInnerStorage(file)
                        resInfo.src = saveFile
                    }
                    lifecycleScope.launch(Dispatchers.Main) {
                        if (resInfo.src.isEmpty()) {
                            ToastUtils.show("设置头像失败")
                        } else {
                            getViewModel().updateAvatar(resInfo.src)
                        }
                    }
                } catch (e: Exception) {
                    // Any exception from saving or copying becomes a log entry and a failure toast
                    // on the main thread.
                    lifecycleScope.launch(Dispatchers.Main) {
                        Logger.forTag("AccountInfoActivity").error(e, "onActivityResult")
                        ToastUtils.show("设置头像失败")
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The toolbar is set up before the layout; listeners and views need the layout, so they
        // follow setContentView.
        setupToolbar(true, "账号详情")
        setContentView(R.layout.activity_account_info)
        bindClickListeners()
        setupViews()
        // Runs after the observers are registered, so the refreshed session, nickname and avatar
        // reach the views.
        getViewModel().refresh()
        imagePicker = ImagePicker(this)
    }

    override fun onResume() {
        super.onResume()
        // 重新读取额度展示
        refreshAccountPage()
    }

    /**
     * 刷新默认 AI Token 额度展示。
     */
    private fun refreshTokenQuotaStatus() {
        // The used count is read on IO, while the limit is read on the main thread. The result is
        // clamped at zero: with a limit of 100000 and 120000 used, the text shows 0 of 100000.
        lifecycleScope.launch {
            val used = withContext(Dispatchers.IO) { usageStore.usedTokens() }
            val limit = quotaStore.limit()
            val remaining = (limit - used).coerceAtLeast(0L)
            findViewById<TextView>(R.id.tvTokenQuota).text =
                getString(R.string.ai_token_quota_account_remaining, remaining.toString(), limit.toString())
            Logger.forTag(tag).info("刷新账户页默认 AI Token 额度 used=$used limit=$limit remaining=$remaining")
        }
    }

    /**
     * The provider scopes the view model to this activity, so it survives configuration changes.
     */
    override fun createViewModel(): AccountInfoViewModel {
        return ViewModelProvider(this).get(AccountInfoViewModel::class.java)
    }


}
