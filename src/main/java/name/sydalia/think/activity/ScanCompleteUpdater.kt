/*
 * Switches DiagnosticActivity from its scanning panel to its result panel: it stores and renders
 * the report, swaps panel visibility, and re-enables the copy and rescan buttons.
 */
package name.sydalia.think.activity

import android.view.View

/**
 * Displays the generated report (scan-complete stage).
 */
internal class ScanCompleteUpdater(
    private val activity: DiagnosticActivity,
    private val report: DiagnosticActivity.DiagnosticReport
) {
    fun update() {
        activity.report = report
        activity.showReport(report)
        activity.llScanning.visibility = View.GONE
        activity.llResult.visibility = View.VISIBLE
        activity.btnCopyReport.isEnabled = true
        activity.btnRescan.isEnabled = true
    }
}
