/*
 * Runs the scan in lifecycleScope, so the scan is cancelled when the activity is destroyed. While
 * it runs, the scanning panel shows and both buttons are disabled. A ScanCompleteUpdater then gets
 * the report, or a ScanFailureUpdater gets the error. Note ids are matched against cloud file
 * names taken without their folder and ".md" suffix.
 */
package name.sydalia.think.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import name.sydalia.think.App
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CloudServiceHolder
import name.sydalia.think.CloudTypeHelper
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.ToastUtils

/**
 * The cloud storage diagnostic (the data center's row): lists the configured cloud's "notes/" files, compares
 * them with the notes on this device and shows the report, which can be copied; rescan runs it again.
 */
class DiagnosticActivity : BaseActivity2() {

    /** What a scan found: the storage, the cloud's note files, and the notes on either side only. */
    class DiagnosticReport(
        val storage: String,
        val remoteCount: Int,
        val remoteBytes: Long,
        val localCount: Int,
        val notInCloud: List<String>,
        val notOnDevice: List<String>,
    ) {
        override fun toString() = buildString {
            appendLine("存储：$storage")
            appendLine("云端笔记文件：$remoteCount 个，共 $remoteBytes 字节")
            appendLine("本机笔记：$localCount 条")
            appendLine("未上传到云端：${notInCloud.size} 条")
            notInCloud.forEach { appendLine("  $it") }
            append("仅在云端：${notOnDevice.size} 个")
            // The last line has no trailing newline, so the copied text ends with the last id.
            notOnDevice.forEach { append("\n  $it") }
        }
    }

    var report: DiagnosticReport? = null
    lateinit var llScanning: View
    lateinit var llResult: View
    lateinit var btnCopyReport: Button
    lateinit var btnRescan: Button
    private lateinit var tvReport: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_diagnostic)
        setupToolbar(true, getString(R.string.diagnostic_title))
        llScanning = findViewById(R.id.llScanning)
        llResult = findViewById(R.id.llResult)
        btnCopyReport = findViewById(R.id.btnCopyReport)
        btnRescan = findViewById(R.id.btnRescan)
        tvReport = findViewById(R.id.tvReport)
        btnCopyReport.setOnClickListener {
            // Before any report exists, report is null, and that null is passed on as is.
            KeyboardUtils.copyText(this, report?.toString())
            ToastUtils.show(getString(R.string.diagnostic_copied))
        }
        btnRescan.setOnClickListener { scan() }
        scan()
    }

    private fun scan() {
        llScanning.visibility = View.VISIBLE
        llResult.visibility = View.GONE
        btnCopyReport.isEnabled = false
        btnRescan.isEnabled = false
        lifecycleScope.launch {
            try {
                // With no cloud configured, this exception is caught below and reported like any
                // other failure.
                val service = CloudServiceHolder.instance.current() ?: throw IllegalStateException(getString(R.string.diagnostic_no_cloud))
                val remote = RemoteFilesLoader(service).load()
                // Blocks with an empty noteId are left out, so they count neither as local notes
                // nor as notes missing from the cloud.
                val local = App.database.blockDao().getAllBlocks().map { it.noteId }.filter { it.isNotEmpty() }
                // A cloud path such as "notes/abc.md" becomes the id "abc".
                val remoteIds = remote.map { it.path.substringAfterLast('/').removeSuffix(".md") }
                // Subtracting a set removes every match: local [a, b, c] and cloud [b, d] give
                // notInCloud [a, c] and notOnDevice [d].
                val report = DiagnosticReport(
                    CloudTypeHelper.label(StorageSettings().currentType()), remote.size, remote.sumOf { it.size },
                    local.size, local - remoteIds.toSet(), remoteIds - local.toSet()
                )
                ScanCompleteUpdater(this@DiagnosticActivity, report).update()
            } catch (e: Exception) {
                ScanFailureUpdater(this@DiagnosticActivity, e).update()
            }
        }
    }

    fun showReport(report: DiagnosticReport) {
        tvReport.text = report.toString()
    }
}
