/*
 * Shows a diagnosis of the tags and passes it on to the tidy plan screen. onCreate wires the tidy
 * button first. It then runs TagTidyReport.diagnose on the IO dispatcher inside lifecycleScope, so
 * the work is cancelled with the activity. Back on the main thread it stores the result in report,
 * fills the summary and enables the button. The click handler reads report when clicked and sends
 * it as Gson JSON.
 */
package name.sydalia.think.tag.insight

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.google.gson.Gson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.BaseActivity2
import name.sydalia.think.R
import name.sydalia.think.TagTidyReport
import name.sydalia.think.tag.tidy.TagTidyPlanActivity

/**
 * AI 标签洞察: diagnoses the tags (similar names, tags no note carries, notes without tags) and opens the AI tidy
 * plan of that diagnosis.
 */
class TagInsightActivity : BaseActivity2() {

    private var report: TagTidyReport? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_insight)
        setupToolbar(true, "AI 标签洞察")
        val tvSummary = findViewById<TextView>(R.id.tv_summary)
        val btnTidy = findViewById<MaterialButton>(R.id.btn_tidy)
        btnTidy.setOnClickListener {
            startActivity(
                Intent(this, TagTidyPlanActivity::class.java)
                    .putExtra(TagTidyPlanActivity.EXTRA_REPORT_JSON, Gson().toJson(report))
            )
        }
        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) { TagTidyReport.diagnose() }
            report = result
            // The format string takes its counts in this order: similar groups, unused tags,
            // untagged notes. For example, 2 groups, 5 unused tags and 0 untagged notes fill its
            // three slots as 2, 5, 0.
            tvSummary.text = getString(
                R.string.tag_insight_summary,
                result.similarGroups.size, result.unusedTags.size, result.untaggedNoteIds.size
            )
            // report is assigned before the button is enabled, so a click from here on serializes
            // the finished diagnosis.
            btnTidy.isEnabled = true
        }
    }
}
