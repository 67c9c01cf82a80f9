/*
 * Checks which cloud storage is configured and asks a view model to scan for notes that still need
 * uploading. It then drives the screen from the view model's scan state and its migrating flag.
 * Once the user confirms, startUpload passes the chosen cloud type and upload mode to the view
 * model. Progress, completion and failure then arrive as app-internal broadcasts handled by
 * progressReceiver, which is registered in onResume and removed in onPause and onDestroy, so
 * updates reach the screen only while it is in the foreground. onCreate must create the view model
 * and bind views before detectCloudProvider and observeViewModel run, because both use these
 * lateinit fields.
 */
package name.sydalia.think.sync.migration

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import name.sydalia.think.AppServicesHolder
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudType
import name.sydalia.think.Logger
import name.sydalia.think.MigrationViewModel
import name.sydalia.think.R
import name.sydalia.think.ScanState
import name.sydalia.think.ToastUtils
import name.sydalia.think.UploadMode

/**
 * 云端迁移 Activity（自动检查模式）。
 *
 * 进入 Activity 后自动：
 * 1. 检测当前云服务配置（S3 或 WebDAV）
 * 2. 扫描差异
 * 3. 根据扫描结果展示 UI
 * 4. 用户确认后启动上传
 */
class MigrationActivity : BaseActivity2() {

    private val logTag = "MigrationActivity"

    private lateinit var viewModel: MigrationViewModel

    private lateinit var tvCloudInfo: TextView
    private lateinit var tvScanStatus: TextView
    private lateinit var tvEmptyHint: TextView
    private lateinit var llProgressInfo: LinearLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var tvProgress: TextView
    private lateinit var tvCurrentNote: TextView
    private lateinit var btnStartMigration: Button
    private lateinit var rgUploadMode: RadioGroup

    /**
     * Only detectCloudProvider overwrites this default, and startUpload sends whatever value it
     * holds.
     */
    private var cloudType: CloudType = CloudType.S3
    /**
     * Mirrors the latest scan result: the count from Found, or 0 after AllSynced or Error. The
     * click listener ignores presses while it is zero or below, which guards alongside isEnabled.
     */
    private var selectedCount: Int = 0

    private fun bindViews() {
        tvCloudInfo = findViewById(R.id.tv_cloud_info)
        tvScanStatus = findViewById(R.id.tv_scan_status)
        tvEmptyHint = findViewById(R.id.tv_empty_hint)
        llProgressInfo = findViewById(R.id.ll_progress_info)
        progressBar = findViewById(R.id.progress_bar)
        tvProgress = findViewById(R.id.tv_progress)
        tvCurrentNote = findViewById(R.id.tv_current_note)
        btnStartMigration = findViewById(R.id.btn_start_migration)
        rgUploadMode = findViewById(R.id.rg_upload_mode)

        // bindViews must run before detectCloudProvider, because that method replaces this
        // listener with one that closes the screen when nothing is configured.
        btnStartMigration.setOnClickListener {
            if (selectedCount <= 0) {
                return@setOnClickListener
            }

            startUpload()
        }
    }

    /** Returns false when no cloud service is configured, so that no scan starts. */
    private fun detectCloudProvider(): Boolean {
        val appServices = AppServicesHolder.instance()
        val currentType = appServices.storageType()
        val webDavCfg = CloudConfig().webDavConfig()
        val s3Cfg = appServices.s3Config()

        // WebDAV counts as configured only with a non-empty address, while S3 relies on its own
        // isValid check.
        val hasWebDav = webDavCfg != null && webDavCfg.address.isNotEmpty()
        val hasS3 = s3Cfg != null && s3Cfg.isValid()

        if (!hasWebDav && !hasS3) {
            tvCloudInfo.text = "尚未配置云服务"
            tvScanStatus.text = "请先在数据中心配置 WebDAV 或 S3 云服务"
            tvScanStatus.visibility = View.VISIBLE
            btnStartMigration.text = "返回数据中心"
            btnStartMigration.isEnabled = true
            btnStartMigration.setOnClickListener {
                finish()
            }
            return false
        }

        // The stored storage type wins when its config exists; otherwise S3 is preferred. For
        // example, if the stored type is WebDAV but only S3 is set up, both first branches fail
        // and the fallback picks S3. The final WebDAV branch is reached only when hasWebDav is
        // true, since the early return already ruled out both being false.
        if (currentType.isS3() && hasS3) {
            cloudType = CloudType.S3
            tvCloudInfo.text = "云服务: S3 兼容存储"
        } else if (currentType.isWebDAV() && hasWebDav) {
            cloudType = CloudType.WebDAV
            tvCloudInfo.text = "云服务: WebDAV"
        } else {
            if (hasS3) {
                cloudType = CloudType.S3
                tvCloudInfo.text = "云服务: S3 兼容存储"
            } else {
                cloudType = CloudType.WebDAV
                tvCloudInfo.text = "云服务: WebDAV"
            }
        }

        Logger.tag(logTag).debug("自动检测云服务: $cloudType")
        return true
    }

    private fun observeViewModel() {
        // Each handled ScanState sets its own combination of status text, button state and hint
        // visibility; any other state leaves the widgets unchanged.
        viewModel.scanState().observe(this) { scanState ->
            when (scanState) {
                is ScanState.Scanning -> {
                    tvScanStatus.text = "正在扫描..."
                    tvScanStatus.visibility = View.VISIBLE
                    btnStartMigration.isEnabled = false
                    tvEmptyHint.visibility = View.GONE
                }
                is ScanState.Found -> {
                    selectedCount = scanState.count()
                    tvScanStatus.text = "检测到 ${scanState.count()} 条笔记需要上传"
                    tvScanStatus.visibility = View.VISIBLE
                    btnStartMigration.isEnabled = true
                    btnStartMigration.text = "开始上传"
                    tvEmptyHint.visibility = View.GONE

                    // Picks the default mode by note count: 300 selects single-file mode and 301
                    // selects zip mode. The user can still change the choice before pressing
                    // start.
                    if (scanState.count() <= 300) {
                        rgUploadMode.check(R.id.rb_single_mode)
                    } else {
                        rgUploadMode.check(R.id.rb_zip_mode)
                    }
                }
                is ScanState.AllSynced -> {
                    selectedCount = 0
                    tvScanStatus.text = "所有笔记已同步，无需上传"
                    tvScanStatus.visibility = View.VISIBLE
                    btnStartMigration.isEnabled = false
                    btnStartMigration.text = "开始上传"
                    tvEmptyHint.visibility = View.VISIBLE
                }
                is ScanState.Error -> {
                    selectedCount = 0
                    tvScanStatus.text = "扫描失败：${scanState.message()}"
                    tvScanStatus.visibility = View.VISIBLE
                    btnStartMigration.isEnabled = false
                    tvEmptyHint.visibility = View.GONE
                }
                is ScanState.Migrating -> {
                    applyUploadingUi()
                }
                else -> { }
            }
        }

        // A true value switches to the uploading layout; false does nothing here, because the
        // rescan after completion or failure restores the UI through the scan state.
        viewModel.isMigrating().observe(this) { isMigrating ->
            if (isMigrating) {
                applyUploadingUi()
            }
        }

        // 启动扫描
        viewModel.scan()
    }

    // ========== BroadcastReceiver：接收上传进度 ==========

    /**
     * 上传进度广播接收器。
     *
     * 接收的事件：
     * - PROGRESS：更新进度条
     * - COMPLETE：上传完成
     * - FAILED：上传失败
     */
    private val progressReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Only the three actions added in registerProgressReceiver are handled. Missing extras
            // fall back to 0 or the default message.
            when (intent?.action) {
                "name.sydalia.think.migration.PROGRESS" -> {
                    val uploaded = intent.getIntExtra("uploaded", 0)
                    val total = intent.getIntExtra("total", 0)
                    val message = intent.getStringExtra("message") ?: ""
                    updateProgressUi(uploaded, total, message)
                }
                "name.sydalia.think.migration.COMPLETE" -> {
                    val uploaded = intent.getIntExtra("uploaded", 0)
                    val failed = intent.getIntExtra("failed", 0)
                    handleUploadComplete(uploaded, failed)
                }
                "name.sydalia.think.migration.FAILED" -> {
                    val message = intent.getStringExtra("message") ?: "上传失败"
                    handleUploadFailed(message)
                }
            }
        }
    }

    /**
     * 更新进度条 UI。
     */
    private fun updateProgressUi(uploaded: Int, total: Int, currentNote: String) {
        // Multiplying before dividing keeps integer precision, e.g. uploaded 7 and total 24 give
        // 700 / 24 = 29. The total > 0 test avoids division by zero.
        val progress = if (total > 0) (uploaded * 100 / total) else 0
        progressBar.progress = progress
        tvProgress.text = "$uploaded/$total"
        tvCurrentNote.text = currentNote
        btnStartMigration.text = "上传中 $uploaded/$total"
        Logger.tag(logTag).debug("进度更新: $uploaded/$total ($progress%)")
    }

    /**
     * 处理上传完成。
     */
    private fun handleUploadComplete(uploaded: Int, failed: Int) {
        Logger.tag(logTag).info("上传完成: 成功=$uploaded, 失败=$failed")
        // Clearing the flag and rescanning lets the scan-state observer reset the status and
        // button. The progress panel is hidden here because no observer branch hides it.
        viewModel.setMigrating(false)
        viewModel.scan()
        llProgressInfo.visibility = View.GONE
        if (failed == 0) {
            ToastUtils.show("上传完成！成功上传 $uploaded 条笔记")
        } else {
            ToastUtils.show("上传完成：成功 $uploaded 条，失败 $failed 条")
        }
    }

    /**
     * 处理上传失败。
     */
    private fun handleUploadFailed(message: String) {
        Logger.tag(logTag).e("上传失败: $message")
        // Same reset as on completion, so a failed upload also returns to a fresh scan result.
        viewModel.setMigrating(false)
        viewModel.scan()
        llProgressInfo.visibility = View.GONE
        ToastUtils.show("上传失败：$message")
    }

    /**
     * 注册 BroadcastReceiver 接收上传进度。
     */
    private fun registerProgressReceiver() {
        val filter = IntentFilter().apply {
            addAction("name.sydalia.think.migration.PROGRESS")
            addAction("name.sydalia.think.migration.COMPLETE")
            addAction("name.sydalia.think.migration.FAILED")
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app, and ContextCompat
        // applies the flag on platform versions that require it.
        ContextCompat.registerReceiver(
            this,
            progressReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * 取消注册 BroadcastReceiver。
     */
    private fun unregisterProgressReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, which happens in onDestroy after onPause has already removed it.
        try {
            unregisterReceiver(progressReceiver)
        } catch (_: IllegalArgumentException) {
            // Receiver 未注册，忽略
        }
    }

    /**
     * Shared by startUpload and both observers; it hides the mode choice and shows the progress
     * panel.
     */
    private fun applyUploadingUi() {
        btnStartMigration.text = "上传中..."
        btnStartMigration.isEnabled = false
        rgUploadMode.visibility = View.GONE
        llProgressInfo.visibility = View.VISIBLE
        tvScanStatus.text = "正在上传笔记到云端..."
        tvEmptyHint.visibility = View.GONE
    }

    private fun startUpload() {
        // Any checked id other than the single-mode button, including none, yields ZIP_BATCH.
        val uploadMode = if (rgUploadMode.checkedRadioButtonId ==
            R.id.rb_single_mode) UploadMode.SINGLE_FILE else UploadMode.ZIP_BATCH

        Logger.tag(logTag).info("开始上传: cloud=$cloudType, count=$selectedCount, mode=$uploadMode")
        viewModel.startMigration(cloudType, uploadMode)
        // Switches the UI at once instead of waiting for the view model to report Migrating.
        applyUploadingUi()
        ToastUtils.show("上传已在后台开始，可通过通知栏查看进度")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, "上传笔记到云端")
        setContentView(R.layout.activity_migration)
        setupWindow()

        // ViewModelProvider(this) returns the same view model across configuration changes, so
        // scan state survives a rotation.
        viewModel = ViewModelProvider(this).get(MigrationViewModel::class.java)

        bindViews()
        // When no cloud service is configured, no observers are attached and no scan starts,
        // leaving only the close button.
        if (detectCloudProvider()) {
            observeViewModel()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Asks AppServicesHolder to reload its cloud service each time this screen is destroyed,
        // including on configuration changes.
        AppServicesHolder.reloadCloudService()
        unregisterProgressReceiver()
    }

    override fun onPause() {
        super.onPause()
        // Broadcasts sent while paused are not delivered to the screen; the rescan in onResume
        // brings it back in line.
        unregisterProgressReceiver()
    }

    override fun onResume() {
        super.onResume()
        // Pairs with the unregister in onPause, so the receiver is registered at most once per
        // foreground period.
        registerProgressReceiver()

        // 处于上传状态时重新扫描
        if (viewModel.scanState().value is ScanState.Migrating) {
            // Runs only when the last known state is Migrating, so progress that was missed while
            // paused is replaced by a fresh scan result.
            viewModel.scan()
        }
    }
}
