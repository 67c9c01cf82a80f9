/*
 * Previews and applies a bulk rewrite that moves note tags to the top or bottom. onCreate reads
 * the target position from the intent. loadDiffs then loads all blocks off the main thread,
 * computes the diffs, and renderDiffs shows either the list or an empty state. The apply button
 * opens a confirmation dialog. applyDiffs re-reads each block, saves only those whose content
 * still matches the preview, then toasts the counts and closes the screen. The diffs list is
 * shared by rendering, the dialog message and the write loop.
 */
package name.sydalia.think.tag

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.App
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.DiffAdapter
import name.sydalia.think.DiffItem
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.TagPosition
import name.sydalia.think.ToastUtils
import name.sydalia.think.computeDiffs

class TagNormalizePreviewActivity : BaseActivity2() {

    companion object {
        const val EXTRA_POSITION = "extra_position"
    }

    /**
     * Reads go through the app repository, while writes go through the separate BiLinkRepository
     * below; applyDiffs uses both.
     */
    private val blockRepository = App.instance.blockRepository()
    private val blockWriter = BiLinkRepository()

    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var btnApply: MaterialButton

    /**
     * Stays empty until loadDiffs finishes, and applyDiffs iterates this same list, so the preview
     * shown is what gets written.
     */
    private var diffs: List<DiffItem> = emptyList()
    private var tagPosition = TagPosition.BOTTOM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tag_normalize_preview)

        // Only a missing extra falls back to BOTTOM; valueOf throws IllegalArgumentException for a
        // string that is not a TagPosition name.
        tagPosition = TagPosition.valueOf(
            intent.getStringExtra(EXTRA_POSITION) ?: TagPosition.BOTTOM.name
        )

        setupToolbar(
            true,
            "预览:标签${if (tagPosition == TagPosition.TOP) "置顶" else "置底"}"
        )

        bindViews()
        loadDiffs()
    }

    private fun bindViews() {
        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)
        btnApply = findViewById(R.id.btn_apply)
    }

    private fun loadDiffs() {
        showLoading()
        lifecycleScope.launch {
            // The result is assigned after withContext returns to the lifecycle scope's main
            // dispatcher, so renderDiffs sees the new list.
            diffs = withContext(Dispatchers.IO) {
                val blocks = blockRepository.loadAllBlocks()
                Logger.tagged("TagNormalize").debug("loadDiffs: 共 ${blocks.size} 篇笔记待扫描")
                computeDiffs(blocks, tagPosition)
            }
            renderDiffs()
        }
    }

    private fun renderDiffs() {
        progressBar.visibility = View.GONE
        when {
            diffs.isEmpty() -> {
                tvEmpty.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
                btnApply.visibility = View.GONE
            }
            else -> {
                recyclerView.visibility = View.VISIBLE
                tvEmpty.visibility = View.GONE
                btnApply.visibility = View.VISIBLE
                btnApply.text = "确认应用(${diffs.size} 篇)"
                // The listener is only attached when there is at least one diff, so the dialog and
                // applyDiffs never run on an empty list.
                btnApply.setOnClickListener { showConfirmDialog() }

                recyclerView.layoutManager = LinearLayoutManager(this)
                recyclerView.adapter = DiffAdapter(diffs)
            }
        }
    }

    private fun showConfirmDialog() {
        MaterialDialog.DialogBuilder(this)
            .title("确认")
            .message("将修改 ${diffs.size} 篇笔记的标签位置,确认?")
            .positiveButton("确认") { _, _ -> applyDiffs() }
            .create()
            .show()
    }

    private fun applyDiffs() {
        showLoadingDialog("正在应用...", false)
        lifecycleScope.launch {
            var applied = 0
            var skipped = 0
            withContext(Dispatchers.IO) {
                for (diff in diffs) {
                    // Re-reading guards against overwriting edits made after the preview; a block
                    // that can no longer be found is compared as empty content.
                    val latest = blockRepository.getBlock(diff.block.blockId)
                    val currentContent = latest?.content.orEmpty()
                    // Skip notes that were edited after the preview was computed
                    if (currentContent != diff.originalContent) {
                        Logger.tagged("TagNormalize").warn(
                            "笔记 ${diff.block.blockId} 在预览后被修改,跳过"
                        )
                        skipped++
                    } else {
                        // The block object held by the diff is changed in place before saving.
                        diff.block.content = diff.newContent
                        blockWriter.saveBlock(diff.block, false)
                        applied++
                    }
                }
            }
            dismissLoadingDialog()
            // The counters are filled inside the IO block and read here after it returns; for
            // example, 5 diffs with 1 note edited meanwhile gives applied 4 and skipped 1.
            showResult(applied, skipped)
        }
    }

    /**
     * Hides everything but the progress bar; renderDiffs later hides the bar and picks which views
     * to show.
     */
    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvEmpty.visibility = View.GONE
        btnApply.visibility = View.GONE
    }

    private fun showResult(applied: Int, skipped: Int) {
        val msg = if (skipped == 0) "已规整 $applied 篇"
        else "已规整 $applied 篇,$skipped 篇因预览后被修改而跳过"
        ToastUtils.toastShort(msg)
        // The screen closes right after the toast, so a preview that is now out of date is never
        // left on screen.
        finish()
    }

}
