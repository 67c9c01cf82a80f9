package name.sydalia.think.activity

import android.view.View
import name.sydalia.think.ToastUtils

/**
 * Reports a scan failure to the UI (scan-failure stage).
 */
internal class ScanFailureUpdater(
    private val activity: DiagnosticActivity,
    private val e: Exception
) {
    /**
     * Only rescan is re-enabled here; the result panel and copy button keep their state. A null
     * message shows as "null".
     */
    fun update() {
        activity.llScanning.visibility = View.GONE
        ToastUtils.show("扫描失败: ${e.message}")
        activity.btnRescan.isEnabled = true
    }
}
