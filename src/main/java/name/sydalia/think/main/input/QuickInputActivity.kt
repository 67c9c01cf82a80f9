/*
 * Hosts a transparent quick-entry window where text from a share or process-text intent, or typed
 * directly, is edited and saved as a note. onCreate builds one InputParams and hands it to the
 * editor, the undo helper, the text listener and the ToolbarController, then loads any incoming
 * text. Every edit turns the send action on or off. The send button goes through the view model's
 * confirmClear with a SendNoteAction; the saving itself is in sendNote, reachable through
 * triggerSend, which writes the block locally on an IO coroutine, uploads it only when cloud sync
 * is both enabled and configured, and then notifies the view model. The window closes on success,
 * and otherwise keeps the text and the saved block so a resend rewrites that same note.
 */
package name.sydalia.think.main.input

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import io.github.mthli.knife.KnifeText
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.AppHolder
import name.sydalia.think.AppServices
import name.sydalia.think.AutoTaskQueue
import name.sydalia.think.DebugLogger
import name.sydalia.think.DialogType
import name.sydalia.think.DraftManager
import name.sydalia.think.InputParams
import name.sydalia.think.InputScene
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.Logger
import name.sydalia.think.MainViewModel
import name.sydalia.think.MarkCharsType
import name.sydalia.think.NoteRepository
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.RedoUndoHelper
import name.sydalia.think.SyncService
import name.sydalia.think.TagSuggestHelper
import name.sydalia.think.TagSuggestion
import name.sydalia.think.TextChangeListener
import name.sydalia.think.TextProcessor
import name.sydalia.think.ThinkApp
import name.sydalia.think.ToastUtils
import name.sydalia.think.ToolbarController
import name.sydalia.think.entity.OperatorType
import name.sydalia.think.entity.XBlock
import name.sydalia.think.main.MainActivity
import name.sydalia.think.sync.model.SyncEventLog

/**
 * 快速输入Activity - 用于分享Intent和独立输入
 */
class QuickInputActivity : FragmentActivity(), TagSuggestHelper.TagSelectListener {

    private lateinit var mainViewModel: MainViewModel
    private lateinit var editText: KnifeText
    private lateinit var fullscreenButton: ImageView
    private lateinit var toolbarContainer: FrameLayout

    private lateinit var redoUndoHelper: RedoUndoHelper
    private lateinit var inputParams: InputParams
    private lateinit var toolbarController: ToolbarController
    /**
     * Nullable because it is only created in onCreate after the views exist; the editor callbacks
     * reach it through safe calls.
     */
    private var tagHelper: TagSuggestHelper? = null
    /**
     * Lazy, so the DraftManager is only built the first time the fullscreen button asks about
     * unsaved drafts.
     */
    private val draftManager: DraftManager by lazy { DraftManager(this) }

    private val TAG = "QuickInput"

    /** The note a send already saved; a resend after a failed upload saves it again, not a copy. */
    private var savedBlock: XBlock? = null

    // ==================== 生命周期方法 ====================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainViewModel = ViewModelProvider(this).get(MainViewModel::class.java)


        // 设置窗口属性
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )

        // Together with FLAG_LAYOUT_NO_LIMITS, this lets the window's layout extend past the
        // normal screen limits while anything outside the layout's own views stays see-through.
        window.setBackgroundDrawableResource(android.R.color.transparent)

        // 异步加载设置
        loadSettingsAsync()

        // Must come before initViews, since findViewById finds nothing until the layout is
        // inflated.
        setContentView(R.layout.activity_fast_input)

        // Created before initControllers, which fills in its editText, textChangeListener and
        // redoUndoHelper before the ToolbarController reads it.
        inputParams = InputParams(DialogType.quick, supportFragmentManager, mainViewModel)

        // 初始化视图
        initViews()

        // Created before setupInputListeners so the tag callbacks f and g find a helper once
        // typing starts.
        tagHelper = TagSuggestHelper(this, this)
        tagHelper?.attach()
        // 初始化控制类
        initControllers()

        // 设置输入监听器
        setupInputListeners()

        // 处理Intent
        intent?.let { handleIntent(it) }

        // 设置发送按钮点击回调
        toolbarController.setOnSendClickCallback { view ->
            onSendClick(view)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        toolbarController.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // 处理新Intent
        Logger.forTag(TAG).d("onNewIntent: ${intent?.action}")
        // A second share while the activity is alive replaces the editor text instead of opening
        // another window.
        intent?.let { handleIntent(it) }
    }

    // ==================== 初始化方法 ====================

    private fun initViews() {
        fullscreenButton = findViewById(R.id.ivFull)
        toolbarContainer = findViewById(R.id.flToolbarContainer)
        editText = findViewById(R.id.editText)
    }

    private fun initControllers() {
        redoUndoHelper = RedoUndoHelper(editText)
        // Set before the helper is placed into inputParams, so the toolbar sees it already
        // configured.
        redoUndoHelper.maxSize = 200

        // TextChangeListener：协程委托，lifecycleScope 自动取消
        val textChangeListener = TextChangeListener(editText, lifecycleScope)
        // The listener is tied to lifecycleScope, so its coroutines are cancelled when the
        // activity is destroyed.
        editText.setTextChangeListener(textChangeListener)

        // InputParams：统一管理依赖
        inputParams.editText = editText
        inputParams.textChangeListener = textChangeListener
        inputParams.redoUndoHelper = redoUndoHelper

        // Built only after inputParams is complete; handleIntent must run after this, because its
        // setText fires afterTextChanged, which reaches the lateinit toolbarController.
        toolbarController = ToolbarController(inputParams, this)
        // Quick Input 场景
        toolbarController.setInputScene(InputScene.quick)
        toolbarController.attachRoot(toolbarContainer)
    }

    /**
     * 在 IO 线程异步加载设置
     * 使用 lifecycleScope 收集 AppServices 提供的设置
     */
    private fun loadSettingsAsync() {
        // The snapshot is taken on the main thread before the coroutine starts; only the
        // collecting runs on IO, with latest values dropped into an empty block.
        val settings = AppServices.snapshot()
        lifecycleScope.launch(Dispatchers.IO) {
            settings.collectLatest { }
        }
    }

    // ==================== 监听器设置 ====================

    private fun setupInputListeners() {
        // 文本变化监听
        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Runs after every change, including the programmatic setText calls in
                // handleIntent and sendNote, so the send state always matches the current text.
                updateSendAction()
            }
        })

        // 编辑器回调 - 只处理光标状态通知
        editText.setEditCallback(object : KnifeText.e {
            // Forwards the text of the cursor's line to the toolbar so its controls can reflect
            // that line.
            override fun a(line: String) {
                // 光标行内容变化通知
                toolbarController.onCursorLineChanged(line)
            }

            override fun b(i: Int, prefix: String) {
            }

            override fun c(i: Int) {
            }

            override fun d(i: Int, markCharsType: MarkCharsType) {
                // 标记字符状态变化通知
                toolbarController.onCursorMark(markCharsType)
            }

            override fun e(i: Int) {
            }

            // Both f and g start a suggestion over all known tag names; they differ only in the
            // order of their parameters.
            override fun f(i: Int, prefix: String) {
                // # 触发标签推荐
                tagHelper?.suggest(ThinkApp.tags.names(), prefix, editText, i)
            }

            override fun g(prefix: String, i: Int) {
                // 触发标签推荐
                tagHelper?.suggest(ThinkApp.tags.names(), prefix, editText, i)
            }
        })



        // 全屏按钮
        fullscreenButton.setOnClickListener {
            onFullscreenClick(it)
        }

    }

    // ==================== 点击事件处理 ====================

    /**
     * 发送按钮点击事件，确认后保存笔记
     */
    private fun onSendClick(view: View) {
        // The note is not saved here; confirmClear receives an action built on this activity, and
        // the save path itself is sendNote.
        mainViewModel.confirmClear(this, SendNoteAction(this))
    }

    private fun onFullscreenClick(view: View) {
        // Leaving with an unsaved draft is refused with a toast, and the quick window stays open.
        if (draftManager.hasUnsaved()) {
            ToastUtils.show(R.string.toast_draft_save_first)
            return
        }
        val intent = MainActivity.createIntent(this)
        // The text travels under the same "string" extra that handleIntent reads, and finish()
        // leaves MainActivity as the only editor.
        intent.putExtra("string", editText.text.toString())
        startActivity(intent)
        finish()
    }

    // ==================== Intent处理 ====================

    private fun handleIntent(intent: Intent) {
        var mShareText = ""
        val action = intent.action
        val type = intent.type
        Logger.forTag("Test124").d("action is $action type is $type")

        // Any other action leaves the text empty, unless a "string" extra supplies it below.
        when (action) {
            Intent.ACTION_SEND -> {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.let {
                    mShareText = it
                    Logger.forTag("Test124").d("ACTION_SEND mShareText is $mShareText")
                }
            }
            Intent.ACTION_PROCESS_TEXT -> {
                mShareText = intent
                    .getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT).toString()
                Logger.forTag("Test124").d("ACTION_PROCESS_TEXT mShareText is $mShareText")
            }
        }

        // A "string" extra always wins over text taken from ACTION_SEND or ACTION_PROCESS_TEXT.
        if (intent.hasExtra("string")) {
            mShareText = intent.getStringExtra("string") ?: ""
        }

        editText.setText(mShareText)

        // 延迟设置光标位置到末尾
        editText.post {
            // Posted so it runs after the view has handled the new text; for a shared "hello" the
            // cursor lands at index 5.
            editText.setSelection(mShareText.length)
            // 显示软键盘
            KeyboardUtils.showKeyboard(editText)
        }
    }

    // ==================== 笔记保存 ====================

    /**
     * 快速输入保存逻辑：
     * 1. 笔记直接入库（NoteRepository.saveBlock）
     * 2. 通知 ViewModel 更新
     * 3. 若云同步已开启且已配置 → 入 SyncService 队列并处理（上传云端）
     * 4. 若云同步未开启 → 仅本地保存，跳过 SyncService
     */
    private fun sendNote() {
        // Only a truly empty field is refused; text made of spaces alone still gets saved.
        if (editText.text.toString().isEmpty()) {
            ToastUtils.show(R.string.toast_input_empty)
            return
        }

        // The content is captured on the main thread before the IO coroutine starts, so the
        // background work never reads the editor.
        val content = TextProcessor.serialize(
            TextProcessor.extract(editText.editableText)
        )

        // 显示 loading 状态
        toolbarController.showSendLoading()

        lifecycleScope.launch(Dispatchers.IO) {
            Logger.forTag(TAG).i("[QINPUT-SYNC] ① 快捷输入保存开始: content=${content.take(30)}...")
            SyncEventLog.info(SyncEventLog.Category.SYNC_START, "[快捷输入] 保存开始: content=${content.take(30)}...")

            // 第 2 步：写入本地数据库
            val block = savedBlock?.apply { this.content = content; updated = Date() }
                ?: NoteRepository.createBlock(content, Date(), Date())
            block.sourceMode = DialogType.quick
            NoteRepository.saveBlock(block, autoRefresh = false)
            // On the first send savedBlock is null and a new block is created; after a failed
            // upload it holds that block, so the next send updates its content and updated date
            // and saves it again under the same blockId.
            savedBlock = block

            Logger.forTag(TAG).i("[QINPUT-SYNC] ② 写库完成: blockId=${block.blockId}, noteId=${block.noteId}")
            SyncEventLog.info(SyncEventLog.Category.SYNC_START, "[快捷输入] 写库完成: blockId=${block.blockId}, noteId=${block.noteId}")

            // 第 3 步：检查云同步配置
            val cloudSettings = AppHolder.cloudSettings()
            val syncService = SyncService.get()
            val configured = syncService.isConfigured()
            val autoMode = cloudSettings.autoMode
            val cloudEnabled = cloudSettings.cloudEnabled

            Logger.forTag(TAG).i("[QINPUT-SYNC] ③ 同步配置: cloudEnabled=$cloudEnabled, cloudConfigured=$configured, autoMode=$autoMode, cloudType=${cloudSettings.cloudType}")
            SyncEventLog.info(SyncEventLog.Category.SYNC_START, "[快捷输入] 同步配置: cloudEnabled=$cloudEnabled, cloudConfigured=$configured, autoMode=$autoMode, cloudType=${cloudSettings.cloudType}")

            // 第 4 步：通知 ViewModel 更新
            mainViewModel.onBlockSaved(block, this@QuickInputActivity)
            // The view model is told about the block before any upload starts, so this does not
            // wait on the network.
            mainViewModel.updateBlock(block, emptyList())
            mainViewModel.setInputContent(block.content ?: "")

            // 第 5 步：处理云同步队列（仅当云同步已开启且已配置时）
            var success = true
            try {
                // Both conditions are needed; if either is false, success stays true and the
                // activity closes after a local-only save.
                if (cloudEnabled && configured) {
                    Logger.forTag(TAG).i("[QINPUT-SYNC] ④ 入队: blockId=${block.blockId}")
                    syncService.enqueue(block.blockId, "create")
                    // 等待 processQueue 完成
                    Logger.forTag(TAG).i("[QINPUT-SYNC] ⑤ 阻塞等待 processQueue")
                    val result = syncService.processQueue(maxRetries = 5)
                    // An upload counts as failed if the queue reports failure or any item failed:
                    // isSuccess true with failedCount 2 gives false.
                    success = result.isSuccess && result.failedCount == 0
                    val errorMsg = when {
                        !success && result.failedCount > 0 -> "上传失败 ${result.failedCount} 条"
                        !success -> result.errorMessage
                        else -> null
                    }
                    Logger.forTag(TAG).i("[QINPUT-SYNC] ⑥ processQueue 结果: success=${result.isSuccess}, processed=${result.processedCount}, failed=${result.failedCount}")
                    SyncEventLog.info(SyncEventLog.Category.SYNC_END, "[快捷输入] 上传结果: success=$success, processed=${result.processedCount}, failed=${result.failedCount}, error=$errorMsg")
                } else {
                    Logger.forTag(TAG).i("[QINPUT-SYNC] ④ 云同步未配置，跳过上传")
                }
            } catch (e: Exception) {
                // An exception from enqueue or processQueue is caught here, so the insert dispatch
                // and the UI step below still run.
                success = false
                val errMsg = e.message ?: "未知异常"
                Logger.forTag(TAG).error("[QINPUT-SYNC] processQueue 异常: $errMsg")
                SyncEventLog.error(SyncEventLog.Category.SYNC_UPLOAD, "[快捷输入] 上传异常: blockId=${block.blockId}, error=$errMsg")
            }

            // 第 6 步：分发插入操作
            AppServices.dispatchOperation(OperatorType.insertBlock, block)

            // 第 7 步：检查自动执行任务队列
            val pendingAutoTasks = AutoTaskQueue.pendingTasks()
            // These two checks only choose a log message; nothing else in this method reads them.
            val isProFeatureEnabled = pendingAutoTasks.isNotEmpty() && ProManager.instance().isPro

            if (pendingAutoTasks.isNotEmpty()) {
                if (isProFeatureEnabled) {
                    Logger.forTag(TAG).d("[快速输入] 发现 ${pendingAutoTasks.size} 个自动执行能力，不再启动后台服务")
                } else {
                    Logger.forTag(TAG).d("[快速输入] 非 Pro 用户，跳过 AI 自动执行")
                }
            }

            // 第 8 步：UI 反馈，success=false 时不清空输入框
            withContext(Dispatchers.Main) {
                // UI work must be done on the main thread, so this step switches back from IO.
                if (success) {
                    editText.setText("")
                    finish()
                } else {
                    // On failure the text stays in the editor and savedBlock is kept, so pressing
                    // send again retries with the same note.
                    toolbarController.restoreSendButton()
                    ToastUtils.show("已保存，云同步失败，稍后重试")
                }
            }
        }
    }

    // ==================== UI 更新 ====================

    private fun updateSendAction() {
        val hasText = hasInputText()
        if (hasText) {
            toolbarController.enableSendAction(true)
        } else {
            toolbarController.enableSendAction(false)
        }
    }

    private fun hasInputText(): Boolean {
        return editText.text.toString().isNotEmpty()
    }

    // ==================== 标签选择回调 ====================

    override fun resetPendingIndex() {
        // Sets the index back to -1, the same value pendingIndex starts with.
        pendingIndex = -1
    }


    private var pendingIndex = -1

    override fun onTagSelected(selection: TagSuggestion.TagSelection) {
        val tag = selection.name()
        DebugLogger.log("选中了标签为${tag}<<")
        // A non-negative match index means the suggestion came from text already typed, so that
        // match is replaced; otherwise the tag is added without replacing anything.
        if (selection.matchIndex() >= 0) {
            DebugLogger.log("matchIndex 大于等于 0 现在执行替换逻辑，将 ${selection.matchIndex()} 位置处的${editText.F(selection.matchIndex())}--matchText is>>${selection.matchText()}替换为${tag}<<")
            // 替换已输入的 #xxx
            try {
                editText.l0(selection.matchIndex(), selection.matchText(), tag)
            } catch (e: Exception) {
                Logger.error("插入发生了异常 ${e.message}")
                DebugLogger.log("替换异常")
                e.printStackTrace()
            }
        } else {
            DebugLogger.log("matchIndex 小于 0 现在执行 insertTag")
            // 直接在光标处插入 #[tag]
            editText.Y(tag)
        }
        // Runs in both branches, and also after a caught replacement error, so the suggestion list
        // never stays open.
        tagHelper?.hide()
    }

    /**
     * Exposes the private sendNote to code in the same module that holds a reference to this
     * activity.
     */
    companion object {
        /** Sends the note, as the send button does once confirmed. */
        internal fun triggerSend(activity: QuickInputActivity) = activity.sendNote()
    }
}
