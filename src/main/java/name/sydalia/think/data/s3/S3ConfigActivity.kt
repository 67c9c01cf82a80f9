/*
 * Configures S3 storage and migrates existing note attachments to it. The form is filled from
 * saved settings and checked with a connection test, and only a successful test saves the config.
 * From there the flow runs confirmScan, startResourceScan, showScanResult, startMigration and the
 * per-resource upload or failure handling. It ends in saveBlocks/updateBlocksInDatabase, which
 * writes the changed resource lists, closes the progress dialog, shows the summary and refreshes
 * the stats line. totalCount, processedCount, successCount and progressDialog are shared state.
 * The internal accessors expose them to the migration helpers, and the progress dialog text and
 * final summary are both built from them.
 */
package name.sydalia.think.data.s3

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudSync
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MediaItem
import name.sydalia.think.MediaKind
import name.sydalia.think.R
import name.sydalia.think.S3Repository
import name.sydalia.think.SyncService
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.S3Cfg
import name.sydalia.think.entity.XResourceInfo
import java.io.File

class S3ConfigActivity : BaseActivity2() {
    private lateinit var etS3EndPoint: TextInputEditText

    private lateinit var etS3Bucket: TextInputEditText

    private lateinit var etS3AccessKeyId: TextInputEditText

    private lateinit var etS3SecretAccessKey: TextInputEditText

    private lateinit var etS3Region: TextInputEditText

    private lateinit var swEnablePathStyle: SwitchCompat

    private lateinit var btTestConnectionInForm: MaterialButton

    private lateinit var btCopyConfig: MaterialButton

    // 状态显示
    private lateinit var ivStatusIcon: ImageView

    private lateinit var tvStatusTitle: TextView

    private lateinit var tvStatusDesc: TextView

    // 高级选项
    private lateinit var layoutAdvancedOptionsHeader: View

    private lateinit var layoutAdvancedOptionsContent: View

    private lateinit var ivAdvancedOptionsArrow: ImageView

    /**
     * Tracks whether the advanced section is open. It starts collapsed, so the first toggle
     * expands it.
     */
    private var advancedExpanded = false

    // 资源管理
    private lateinit var tvResourceStats: TextView

    private lateinit var btScanResources: MaterialButton

    // 帮助文档
    private lateinit var tvHelpDoc: TextView

    private lateinit var tvCommonIssues: TextView

    /**
     * Source of the saved S3 config. Scanning and migration read the saved config, never the
     * unsaved form fields, so edits count only after a successful connection test saves them.
     */
    private val settings: CloudSettings = AppServices.cloudSettings()

    private var progressDialog: AlertDialog? = null

    private val blockRepository = BiLinkRepository

    /**
     * Set to the number of resources found by a scan, then reset to the size of the needMigration
     * list when migration starts. It is the progress bar's maximum.
     */
    private var totalCount = 0
        private set

    /**
     * Counts resources handled so far in a migration run, successful or not. It is reset to zero
     * whenever a scan or migration starts.
     */
    private var processedCount = 0
        private set

    /**
     * Counts successful uploads in the current run. processedCount minus this value gives the
     * failure count reported at the end.
     */
    private var successCount = 0

    // The members the migration pieces beside this screen use.
    internal fun getBlockRepository() = blockRepository
    internal fun getTotalCount() = totalCount
    internal fun getProcessedCount() = processedCount
    internal fun setProcessedCount(count: Int) { processedCount = count }
    internal fun getSuccessCount() = successCount
    internal fun setSuccessCount(count: Int) { successCount = count }
    internal fun updateProgress() = updateMigrationProgress()
    /**
     * Entry point for the migration helpers once every resource is handled. It delegates to
     * updateBlocksInDatabase, so the result dialog appears only after the database write finishes.
     */
    internal suspend fun saveBlocks(updatedBlocks: Map<Long, List<XResourceInfo>>) = updateBlocksInDatabase(updatedBlocks)

    /**
     * 测试连接并保存配置
     */
    private fun testConnection() {
        // The form is read as typed, without trimming, and must pass S3Cfg.isValid before any
        // network call is made.
        val config = readFormConfig()
        if (!config.isValid()) {
            ToastUtils.show("请先填写完整的配置信息")
            return
        }

        // 禁用按钮
        btTestConnectionInForm.isEnabled = false

        // 测试连接
        S3Repository.testConnection(config).observe(this) { error ->
            btTestConnectionInForm.isEnabled = true

            // An empty error string is treated as success. Only then is the config saved, the sync
            // service refreshed and other listeners notified, so a failed test leaves the
            // previously saved config in place.
            if (error.isEmpty()) {
                // 连接成功，保存配置
                settings.saveS3Config(config)

                // 刷新同步服务
                SyncService.instance().refresh()

                // 更新 UI 状态
                showConnectedStatus()

                ToastUtils.show("连接测试成功！配置已保存")
                CloudSync.notifyConfigChanged()
            } else {
                showConnectionError(error)
                ToastUtils.show("连接测试失败: $error")
            }
        }
    }

    /**
     * 切换高级选项展开/折叠
     */
    private fun toggleAdvancedOptions() {
        // Rotating the arrow 180 degrees flips it while the content is shown. Collapsing uses GONE
        // rather than INVISIBLE, so the section takes no layout space.
        advancedExpanded = !advancedExpanded
        if (advancedExpanded) {
            layoutAdvancedOptionsContent.visibility = View.VISIBLE
            ivAdvancedOptionsArrow.rotation = 180f
        } else {
            layoutAdvancedOptionsContent.visibility = View.GONE
            ivAdvancedOptionsArrow.rotation = 0f
        }
    }

    /**
     * 保存更新后的 blocks 到数据库，然后关闭进度框、显示迁移结果并刷新统计
     */
    private suspend fun updateBlocksInDatabase(updatedBlocks: Map<Long, List<XResourceInfo>>) {
        // The block write runs on the IO dispatcher. The dialog and UI steps after it resume on
        // the caller's context, which must be the main thread for them to touch views.
        withContext(
            Dispatchers.IO
        ) {
            writeBlocksToDb(updatedBlocks)
        }
        dismissProgressDialog()
        showMigrationResult()
        updateResourceStats()
    }

    /**
     * 显示配置状态
     */
    private fun showConfigStatus(config: S3Cfg?) {
        // A valid stored config still only gets the orange "pending" state here, because nothing
        // has been tested since the screen opened. A null or incomplete config gets the gray
        // "unconfigured" state.
        if (config != null && config.isValid()) {
            ivStatusIcon.setImageResource(R.drawable.ic_circle_orange)
            tvStatusTitle.text = "待验证"
            tvStatusDesc.text = "配置已填写，请测试连接"
        } else {
            ivStatusIcon.setImageResource(R.drawable.ic_circle_gray)
            tvStatusTitle.text = "未配置"
            tvStatusDesc.text = "请填写 S3 配置信息"
        }
    }

    /**
     * 更新迁移进度对话框
     */
    private fun updateMigrationProgress() {
        // Does nothing when no progress dialog is open. The views are looked up on the dialog each
        // time, and safe calls cover a null lookup result.
        progressDialog?.let { dialog ->
            val progressText = dialog.findViewById<TextView>(R.id.tvProgress)
            val progressBar =
                dialog.findViewById<ProgressBar>(R.id.progressBar)

            // Example: with 10 to migrate, 3 processed and 2 successful, the text reads "已处理: 3/10
            // (成功: 2)" and the bar sits at 3 of 10.
            progressText?.text = "已处理: $processedCount/$totalCount (成功: $successCount)"
            progressBar?.max = totalCount
            progressBar?.progress = processedCount
        }
    }

    /**
     * 显示已连接状态
     */
    private fun showConnectedStatus() {
        ivStatusIcon.setImageResource(R.drawable.ic_circle_green)
        tvStatusTitle.text = "连接正常"
        tvStatusDesc.text = "S3 配置有效，可以使用"
    }

    /**
     * 显示连接错误状态
     */
    private fun showConnectionError(error: String) {
        ivStatusIcon.setImageResource(R.drawable.ic_circle_red)
        tvStatusTitle.text = "连接失败"
        tvStatusDesc.text = error
    }

    /**
     * 显示配置已修改状态
     */
    private fun showModifiedStatus() {
        ivStatusIcon.setImageResource(R.drawable.ic_circle_orange)
        tvStatusTitle.text = "待验证"
        tvStatusDesc.text = "配置已修改，请测试连接"
    }

    /**
     * 构建配置文本
     */
    private fun buildConfigText(cfg: S3Cfg): String {
        // Builds KEY=value lines from the form. Example: endpoint "s3.example" gives the line
        // "S3_ENDPOINT=s3.example", and the path-style switch gives "S3_FORCE_PATH_STYLE=true" or
        // "false".
        return buildString {
            appendLine("CLOUD_TYPE=s3")
            appendLine("S3_ENDPOINT=${cfg.endpoint}")
            appendLine("S3_BUCKET=${cfg.bucket}")
            appendLine("S3_ACCESS_KEY=${cfg.accessKeyId}")
            appendLine("S3_SECRET_KEY=${cfg.secretAccessKey}")
            appendLine("S3_REGION=${cfg.region}")
            appendLine("S3_FORCE_PATH_STYLE=${cfg.enablePathStyle}")
            // The last line uses append, not appendLine, so the text has no trailing newline.
            append("WORK_DIR=${AppSettings.workDir()}")
        }
    }

    /**
     * 关闭进度对话框
     */
    private fun dismissProgressDialog() {
        // Clearing the field after dismissing lets updateMigrationProgress detect that no dialog
        // is open and lets a later run create a fresh one.
        progressDialog?.dismiss()
        progressDialog = null
    }

    /**
     * 从表单读取配置
     */
    private fun readFormConfig(): S3Cfg {
        val accessKeyId =
            etS3AccessKeyId.text
                .toString()
        val secretAccessKey =
            etS3SecretAccessKey.text
                .toString()
        val endpoint =
            etS3EndPoint.text
                .toString()
        val bucket =
            etS3Bucket.text
                .toString()
        val region = etS3Region.text.toString()
        val force = swEnablePathStyle.isChecked
        // The order of the arguments must match the S3Cfg constructor, which takes the access key
        // and secret first and the path-style flag last.
        return S3Cfg(accessKeyId, secretAccessKey, endpoint, bucket, region, force)
    }

    private fun bindViews() {
        // Every lateinit view is assigned here. Any use before this call throws
        // UninitializedPropertyAccessException, which is why onCreate calls it right after
        // setContentView.
        etS3EndPoint = findViewById(R.id.etS3EndPoint)
        etS3Bucket = findViewById(R.id.etS3Bucket)
        etS3AccessKeyId = findViewById(R.id.etS3AccessKeyId)
        etS3SecretAccessKey = findViewById(R.id.etS3SecretAccessKey)
        etS3Region = findViewById(R.id.etS3SRegion)
        swEnablePathStyle = findViewById(R.id.swEnablePathStyle)
        btTestConnectionInForm = findViewById(R.id.btTestConnectionInForm)
        btCopyConfig = findViewById(R.id.btCopyConfig)

        // 状态显示
        ivStatusIcon = findViewById(R.id.ivStatusIcon)
        tvStatusTitle = findViewById(R.id.tvStatusTitle)
        tvStatusDesc = findViewById(R.id.tvStatusDesc)

        // 高级选项
        layoutAdvancedOptionsHeader =
            findViewById(
                R.id.layoutAdvancedOptionsHeader
            )
        layoutAdvancedOptionsContent = findViewById(R.id.layoutAdvancedOptionsContent)
        ivAdvancedOptionsArrow =
            findViewById(R.id.ivAdvancedOptionsArrow)

        // 资源管理
        tvResourceStats = findViewById(R.id.tvResourceStats)
        btScanResources = findViewById(R.id.btScanResources)

        // 帮助文档
        tvHelpDoc = findViewById(R.id.tvHelpDoc)
        tvCommonIssues = findViewById(R.id.tvCommonIssues)
    }

    /**
     * 填充表单数据
     */
    private fun fillForm() {
        // When nothing is saved, the fields keep their layout defaults and only the status row
        // changes.
        val cfg = settings.loadS3Config()
        if (cfg != null) {
            etS3EndPoint.setText(cfg.endpoint)
            etS3Bucket.setText(cfg.bucket)
            etS3AccessKeyId.setText(cfg.accessKeyId)
            etS3SecretAccessKey.setText(cfg.secretAccessKey)
            etS3Region.setText(cfg.region)
            swEnablePathStyle.isChecked = cfg.enablePathStyle
        }
        // Runs for the null case too, so the status row always reflects what was loaded.
        showConfigStatus(cfg)
    }

    /**
     * 复制配置到剪贴板
     */
    private fun copyConfig() {
        // Copies what is currently in the form, tested or not, followed by the work directory
        // line.
        val cfg = readFormConfig()
        val configText = buildConfigText(cfg)
        KeyboardUtils.copyToClipboard(this, configText)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // 初始化 ActionBar
        initActionBar(true, "S3 对象存储配置")
        setContentView(R.layout.activity_s3)
        // Order matters: views are bound before fillForm writes to them, and before bindListeners
        // attaches handlers to them. updateResourceStats then fills the stats line asynchronously.
        bindViews()
        fillForm()
        bindListeners()
        updateResourceStats()
    }

    private fun bindListeners() {
        // 测试连接
        btTestConnectionInForm.setOnClickListener { testConnection() }

        // 高级选项展开/折叠
        layoutAdvancedOptionsHeader.setOnClickListener { toggleAdvancedOptions() }

        // 真实资源扫描与迁移
        btScanResources.setOnClickListener {
            onScanResources(it)
        }

        // 帮助文档
        tvHelpDoc.setOnClickListener {
            KeyboardUtils.openUrl(this, "https://docs.example/guide/lesson-web-s3.html")
            Analytics.logEvent("guideDocS3")
        }
        tvCommonIssues.setOnClickListener {
            KeyboardUtils.openUrl(this, "https://docs.example/guide/s3-issue.html")
            Analytics.logEvent("guideDocS3Issues")
        }

        btCopyConfig.setOnClickListener { copyConfig() }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_memos_cfg, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_about -> {
                KeyboardUtils.openUrl(this, "https://docs.example/guide/lesson-web-s3.html")
                Analytics.logEvent("guideDocS3")
            }
        }

        // Falls through to the superclass even after handling the about item, so its result
        // becomes the return value.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Public and takes a View to fit a click-listener signature. The view is never read.
     */
    fun onScanResources(
        @Suppress(
            "UNUSED_PARAMETER"
        )
        view: View
    ) {
        // 需要已保存且有效的配置
        val saved = settings.loadS3Config()
        // Checks the saved config, not the form, so a scan cannot start from unsaved or untested
        // input.
        if (saved == null || !saved.isValid()) {
            ToastUtils.show("请先配置并保存 S3 设置")
            return
        }
        // 确认对话框
        confirmScan()
    }

    private fun updateResourceStats() {
        // Loading runs on IO. Counting and setting the text happen back on the lifecycle scope's
        // main context. The coroutine is tied to the activity's lifecycle.
        lifecycleScope.launch {
            try {
                val blocks = withContext(Dispatchers.IO) { loadResourceStatsBlocks() }
                var s3 = 0
                var localExist = 0
                for (b in blocks) {
                    for (ri in b.resourceList) {
                        val loc =
                            ri.location
                        val inS3 =
                            (loc != null && loc.isToS3()) || (ri.src.isNotBlank() && ri.src.startsWith("http"))
                        // A resource with a local path whose file is gone is counted in neither
                        // total. The two numbers can therefore add up to less than the number of
                        // resources.
                        if (inS3) {
                            s3++
                        } else if (ri.src.isNotBlank() && !ri.src.startsWith(
                                "http"
                            ) && File(
                                ri.src
                            ).exists()
                        ) {
                            localExist++
                        }
                    }
                }
                tvResourceStats.text = "S3: $s3 · 本地: $localExist"
            } catch (e: Exception) {
                // Any failure while loading replaces the stats with a prompt instead of leaving
                // stale counts.
                tvResourceStats.text = "点击查看"
            }
        }
    }

    private fun confirmScan() {
        // Only the positive button continues, into startResourceScan. The null listener on the
        // negative button just closes the dialog.
        AlertDialog.Builder(
            this
        )
            .setTitle("扫描并迁移资源")
            .setMessage(
                "此操作将扫描所有笔记中的图片、视频和附件，检查哪些文件需要迁移到 S3 存储。\n\n" +
                    "注意：\n" +
                    "1. 已经在 S3 上的文件不会重复上传\n" +
                    "2. 本地不存在的文件将被跳过\n" +
                    "3. 上传过程中请保持网络连接\n\n" +
                    "是否继续？"
            )
            .setPositiveButton(
                "开始扫描"
            ) { _, _ -> startResourceScan() }
            .setNegativeButton(
                "取消",
                null
            )
            .show()
    }

    /**
     * 显示扫描结果
     */
    private fun showScanResult(resources: List<Pair<XResourceInfo, Long>>) {
        // 分类资源
        val needMigration =
            mutableListOf<Pair<XResourceInfo, Long>>()
        val alreadyOnS3 =
            mutableListOf<Pair<XResourceInfo, Long>>()
        val localNotFound =
            mutableListOf<Pair<XResourceInfo, Long>>()

        // Each pair keeps its note id, so a later upload can be filed under the note it came from.
        resources.forEach { pair ->
            val (resource, _) = pair
            // Branches are checked in order, so an S3 location wins over everything else. An http
            // src is treated as already on S3. A blank src gives File(""), which does not exist,
            // so it lands in localNotFound.
            when {
                // 已经在 S3 上
                resource.location?.isToS3() == true -> {
                    alreadyOnS3.add(pair)
                }

                // URL 形式，可能是 S3
                resource.src.isNotBlank() && resource.src.startsWith("http") -> {
                    alreadyOnS3.add(pair)
                }

                // 本地文件存在，需要迁移
                File(resource.src).exists() -> {
                    needMigration.add(pair)
                }

                else -> {
                    localNotFound.add(pair)
                }
            }
        }

        // 构建扫描结果消息
        val message =
            buildString {
                appendLine("扫描完成！")
                appendLine()
                appendLine("总资源数: ${resources.size}")
                appendLine("已在 S3: ${alreadyOnS3.size}")
                appendLine("需要迁移: ${needMigration.size}")
                appendLine("本地缺失: ${localNotFound.size}")
                appendLine()
                // Missing local files alone do not offer migration. If everything is either on S3
                // or missing, the "all on S3" text is shown.
                if (needMigration.isNotEmpty()) {
                    append("是否开始迁移 ${needMigration.size} 个文件到 S3？")
                } else {
                    append("所有文件都已在 S3 上，无需迁移。")
                }
            }

        // 显示结果
        AlertDialog.Builder(
            this
        )
            .setTitle(
                "扫描结果"
            )
            .setMessage(message)
            .setNegativeButton(
                "取消",
                null
            )
            .apply {
                // Only a non-empty needMigration list offers a button that starts the upload.
                // Otherwise the positive button just closes the dialog.
                if (needMigration.isNotEmpty()) {
                    setPositiveButton("开始迁移") { _, _ -> startMigration(needMigration) }
                } else {
                    setPositiveButton(
                        "确定",
                        null
                    )
                }
            }
            .show()
    }

    /**
     * 显示迁移结果
     */
    private fun showMigrationResult() {
        // Example: 5 processed with 0 successful gives the all-failed text; 5 processed with 3
        // successful gives failed = 2. If nothing was processed, the plain success text is shown.
        val failed = processedCount - successCount
        val message =
            if (failed == processedCount && processedCount > 0) {
                """
            资源迁移完成，但全部失败！

            总处理: $processedCount
            成功迁移: 0
            失败: $failed

            可能的原因：
            1. 网络连接不稳定
            2. S3 配置信息有误
            3. 存储空间权限不足
            4. 文件过大超时

            请检查配置后重试，或查看日志了解详细错误信息。
            """.trimIndent()
            } else if (failed > 0) {
                "资源迁移已完成！\n\n总处理: $processedCount\n成功迁移: $successCount\n失败: $failed"
            } else {
                "资源迁移已完成！\n\n总处理: $processedCount\n成功迁移: $successCount"
            }
        AlertDialog.Builder(this)
            .setTitle("迁移完成")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .show()
        // The toast repeats the failure count in addition to the dialog.
        if (failed > 0) {
            ToastUtils.show("迁移完成：成功 $successCount，失败 $failed")
        }
    }

    /**
     * 开始迁移资源
     */
    private fun startMigration(needMigration: List<Pair<XResourceInfo, Long>>) {
        // 初始化进度状态
        totalCount = needMigration.size
        // Counters are reset before the dialog is drawn, so the first progress update shows 0 out
        // of the new total.
        processedCount = 0
        successCount = 0
        // 显示进度对话框
        val dialogView =
            layoutInflater.inflate(R.layout.dialog_migration_progress, null)
        // Not cancelable, so the user cannot dismiss it mid-run. Every early exit below calls
        // dismissProgressDialog so it does not stay open.
        progressDialog =
            AlertDialog.Builder(this)
                .setTitle("正在迁移资源")
                .setView(dialogView)
                .setCancelable(false)
                .create()
        progressDialog?.show()
        updateMigrationProgress()
        // 开始上传
        lifecycleScope.launch {
            // The uploader is built from the saved config. If that fails, the run stops before any
            // resource is processed.
            val s3Presenter =
                S3Repository.fromSavedConfig() ?: run {
                    dismissProgressDialog()
                    ToastUtils.show("S3 配置无效")
                    return@launch
                }

            // 检查网络
            if (!KeyboardUtils.isNetworkAvailable(this@S3ConfigActivity)) {
                dismissProgressDialog()
                ToastUtils.show("请先连接网络")
                return@launch
            }
            // Collects the changed resource lists keyed by note id from the scan pair. The
            // migration helpers fill this map and eventually pass it to saveBlocks.
            val updatedBlocks = mutableMapOf<Long, MutableList<XResourceInfo>>()
            for ((res, noteId) in needMigration) {
                try {
                    // The file check happens again here because a file seen during the scan may
                    // have been removed since.
                    val path = res.src ?: ""
                    val file = File(path)
                    if (file.exists()) {
                        // 构造一个最小 MediaItem 供上传使用
                        val media =
                            MediaItem(
                                path,
                                "",
                                "",
                                "",
                                false,
                                0,
                                -1L,
                                MediaKind.Album,
                                false
                            )
                        // The original resource is attached to the media item, so the upload step
                        // can update that resource after it succeeds.
                        media.mData = res
                        // Each upload runs on IO and is awaited before the next one starts, so
                        // resources are migrated one at a time in list order.
                        withContext(Dispatchers.IO) { s3MigrationUpload(s3Presenter, media, res, updatedBlocks, noteId) }
                    } else {
                        // 文件不存在，跳过但更新计数
                        s3MigrationFailure(updatedBlocks)
                    }
                } catch (_: Exception) {
                    // One resource throwing does not stop the loop. It is counted as processed but
                    // not successful, and may be the last of the batch.
                    s3MigrationFailure(updatedBlocks)
                    // 继续处理下一个资源
                }
            }
        }
    }

    private fun startResourceScan() {
        lifecycleScope.launch {
            // 收集所有包含资源文件的笔记
            try {
                showLoading(
                    "正在扫描资源..."
                )
                // Scanning runs off the main thread. Each resource is paired with its block's
                // blockId, which later serves as the note id key.
                val allBlocks =
                    withContext(Dispatchers.IO) { scanResourceBlocks() }
                // 先构建列表，再统计
                val scanResources = mutableListOf<Pair<XResourceInfo, Long>>()
                for (xBlock in allBlocks) {
                    for (resource in xBlock.resourceList) {
                        scanResources.add(resource to xBlock.blockId)
                    }
                }

                // These counters describe the scan only. startMigration overwrites them with the
                // needMigration size and zeros.
                totalCount = scanResources.size
                processedCount = 0
                successCount = 0
                // The loading indicator is hidden before either the early return or the result
                // dialog, and also in the catch block, so it is not left visible.
                hideLoading()
                if (totalCount == 0) {
                    ToastUtils.show("未发现任何资源文件")
                    return@launch
                }

                // 显示扫描结果
                showScanResult(scanResources)
            } catch (e: Exception) {
                hideLoading()
                ToastUtils.show("扫描失败: ${e.message}")
            }
        }
    }

    companion object {
        const val TAG = "S3Config"

        /**
         * Starts the screen from any Context with a plain explicit intent that carries no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, S3ConfigActivity::class.java))
        }
    }
}
