/*
 * Runs a repair of bidirectional links through BiLinkRepository and shows the outcome on one
 * screen. The fix button asks for confirmation, then runRepair does the scan on Dispatchers.IO and
 * hands the RepairResult to showResult, which fills in the counters and the orphan list. Tapping
 * an orphan calls showCandidates, which searches for target blocks and opens CandidateDialog; the
 * chosen block goes to relink. The cloud repair button calls doCloudRepair, and that runs the
 * local repair again when links remain. showResult sets orphans and orphanAdapter, and relink
 * reads them. Both buttons are disabled while any repair runs.
 */
package name.sydalia.think.activity

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.CandidateDialog
import name.sydalia.think.CloudServiceHolder
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.OrphanAdapter
import name.sydalia.think.OrphanLink
import name.sydalia.think.PopupItem
import name.sydalia.think.R
import name.sydalia.think.RepairResult
import name.sydalia.think.ResultCallback
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XBlock

class FixBiLinkActivity : BaseActivity2() {

    private lateinit var btnFix: Button
    private lateinit var btnCloudRepair: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var resultPanel: View
    private lateinit var tvScanned: TextView
    private lateinit var tvMigrated: TextView
    private lateinit var tvRebuilt: TextView
    private lateinit var tvRescued: TextView
    private lateinit var tvOrphan: TextView
    private lateinit var tvFailed: TextView
    private lateinit var tvOrphanHint: TextView
    private lateinit var rvOrphan: RecyclerView
    private lateinit var tvEmpty: TextView

    /**
     * Every call on the repository runs inside withContext(Dispatchers.IO), so its work stays off
     * the main thread.
     */
    private val repository = BiLinkRepository()
    /**
     * Holds the same list object that the current adapter was built from, so an index found here
     * is also a valid row position in orphanAdapter.
     */
    private var orphans: List<OrphanLink> = emptyList()
    /**
     * Stays null until a result with at least one orphan has been shown; relink reaches it only
     * through a safe call.
     */
    private var orphanAdapter: OrphanAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fix_bi_link)
        setBack(true, getString(R.string.lab_fix_bilink_title))

        btnFix = findViewById(R.id.btn_fix)
        btnCloudRepair = findViewById(R.id.btn_cloud_repair)
        progressBar = findViewById(R.id.progress_bar)
        resultPanel = findViewById(R.id.result_panel)
        tvScanned = findViewById(R.id.tv_scanned)
        tvMigrated = findViewById(R.id.tv_migrated)
        tvRebuilt = findViewById(R.id.tv_rebuilt)
        tvRescued = findViewById(R.id.tv_rescued)
        tvOrphan = findViewById(R.id.tv_orphan)
        tvFailed = findViewById(R.id.tv_failed)
        tvOrphanHint = findViewById(R.id.tv_orphan_hint)
        rvOrphan = findViewById(R.id.rv_orphan)
        tvEmpty = findViewById(R.id.tv_empty)

        // Local repair goes through a confirmation dialog first, but cloud repair starts right
        // away.
        btnFix.setOnClickListener { showConfirmDialog() }
        btnCloudRepair.setOnClickListener { doCloudRepair() }
    }

    private fun showConfirmDialog() {
        MaterialDialog.Builder(this)
            .title(getString(R.string.lab_fix_bilink_title))
            .message(getString(R.string.lab_fix_bilink_confirm_msg))
            .positive(getString(R.string.lab_fix_bilink_action)) { _, _ -> runRepair() }
            .withNegative()
            .show()
    }

    private fun doCloudRepair() {
        // A null service means nothing is configured, so the method shows a toast and returns
        // before changing any UI state.
        val cloudService = CloudServiceHolder.instance.current()
        if (cloudService == null) {
            ToastUtils.show(getString(R.string.lab_fix_bilink_cloud_no_config))
            return
        }

        // Both buttons are disabled so that a second repair cannot start while this one runs; they
        // are enabled again once the coroutine finishes.
        progressBar.visibility = View.VISIBLE
        btnFix.isEnabled = false
        btnCloudRepair.isEnabled = false
        showLoading(getString(R.string.lab_fix_bilink_cloud_fixing), false)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                try {
                    repository.cloudRepair(cloudService)
                } catch (e: Exception) {
                    // 任何异常都按未配置处理
                    Logger.tag("InnerLink").e("[BILINK_CLOUD] 云端修复异常: ${e.message}")
                    // Returning null here makes a network or service failure follow the same "not
                    // configured" toast path as a missing configuration.
                    Logger.log("InnerLink", "[BILINK_CLOUD] 云端修复异常(未配置/网络失败): 原因=${e.message}")
                    null
                }
            }

            // The UI is restored before the result is checked, so the buttons come back on both
            // the null branch and the success branch.
            hideLoading()
            progressBar.visibility = View.GONE
            btnFix.isEnabled = true
            btnCloudRepair.isEnabled = true

            if (result == null) {
                // 云端未配置
                ToastUtils.show(getString(R.string.lab_fix_bilink_cloud_no_config))
                return@launch
            }

            ToastUtils.show(getString(
                R.string.lab_fix_bilink_cloud_stat,
                result.repaired,
                result.remaining,
                result.stillMissing
            ))

            // 仍有剩余时继续本地修复
            if (result.remaining > 0) {
                // Example: if remaining is 3, the full local repair runs and replaces the result
                // panel. If remaining is 0, only the stats toast appears and the earlier panel
                // stays as it was.
                runRepair()
            }
        }
    }

    private fun runRepair() {
        // The old panel and empty text are hidden first, so stale counts never show while the new
        // scan runs.
        progressBar.visibility = View.VISIBLE
        resultPanel.visibility = View.GONE
        tvEmpty.visibility = View.GONE
        btnFix.isEnabled = false
        btnCloudRepair.isEnabled = false
        showLoading(getString(R.string.lab_fix_bilink_fixing), false)

        lifecycleScope.launch {
            val result = withContext(Dispatchers.IO) {
                repository.runRepair()
            }

            hideLoading()
            progressBar.visibility = View.GONE
            btnFix.isEnabled = true
            btnCloudRepair.isEnabled = true

            showResult(result)
        }
    }

    private fun showResult(result: RepairResult) {
        // 把修复汇总记入 InnerLink 日志
        Logger.tag("InnerLink").i("[FIX_BILINK] UI 展示结果: $result")
        // relink later looks up orphans here to find the adapter row it should mark.
        orphans = result.orphans

        resultPanel.visibility = View.VISIBLE
        tvScanned.text = getString(R.string.lab_fix_bilink_stat_scanned, result.scanned)
        tvMigrated.text = getString(R.string.lab_fix_bilink_stat_migrated, result.migrated)
        tvRebuilt.text = getString(R.string.lab_fix_bilink_stat_rebuilt, result.rebuilt)
        tvRescued.text = getString(R.string.lab_fix_bilink_stat_rescued,
            result.rescued, result.rescuedLinks, result.rescuedNotes)
        tvOrphan.text = getString(R.string.lab_fix_bilink_stat_orphan, result.orphanCount)
        tvFailed.text = getString(R.string.lab_fix_bilink_stat_failed, result.failed)

        // 空态判断
        val isEmptyResult = result.migrated == 0 && result.rebuilt == 0 &&
                result.orphanCount == 0 && result.failed == 0

        tvEmpty.visibility = if (isEmptyResult) View.VISIBLE else View.GONE

        // 孤链列表
        if (result.orphans.isNotEmpty()) {
            tvOrphanHint.visibility = View.VISIBLE
            rvOrphan.visibility = View.VISIBLE
            // A new adapter is built for each result, and clicking a row starts the candidate
            // search for that orphan.
            orphanAdapter = OrphanAdapter(result.orphans) { orphan ->
                showCandidates(orphan)
            }
            rvOrphan.layoutManager = LinearLayoutManager(this)
            rvOrphan.adapter = orphanAdapter
        } else {
            tvOrphanHint.visibility = View.GONE
            rvOrphan.visibility = View.GONE
        }

        // 云端修复按钮：有孤链时才显示
        btnCloudRepair.visibility = if (result.orphans.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun showCandidates(orphan: OrphanLink) {
        showLoading(getString(R.string.lab_fix_bilink_searching), true)
        lifecycleScope.launch {
            val candidates = withContext(Dispatchers.IO) {
                try {
                    repository.searchCandidates(orphan.brokenLinkText)
                } catch (e: Exception) {
                    // 搜索失败按无候选处理
                    Logger.tag("InnerLink").e("[BILINK_RELINK] 候选搜索失败: ${e.message}")
                    // A failed search becomes an empty list, so it ends in the same "no candidate"
                    // toast as a search with no matches.
                    emptyList()
                }
            }
            hideLoading()

            if (candidates.isEmpty()) {
                Logger.log("InnerLink", "[BILINK_RELINK] 无候选: 「${orphan.brokenLinkText}」（源「${orphan.sourceTitle}」）")
                ToastUtils.show(getString(R.string.lab_fix_bilink_no_candidate))
                return@launch
            }

            // 只取前 5 个候选拼接进日志
            val sample = candidates.take(5).joinToString(" | ") {
                // The log label falls back in order: a non-blank title, then up to 20 characters
                // of the first non-blank content line, then noteId, then "Card" followed by
                // blockId.
                val title = it.title
                if (!title.isNullOrBlank()) title
                else it.content.orEmpty().lineSequence().firstOrNull { line -> line.isNotBlank() }?.take(20)
                    ?: it.noteId ?: "Card" + it.blockId
            }
            Logger.log("InnerLink", "[BILINK_RELINK] 候选${candidates.size}个: 「${orphan.brokenLinkText}」→ $sample")

            val dialog = CandidateDialog(this@FixBiLinkActivity)
            dialog.title(
                getString(
                    R.string.lab_fix_bilink_candidate_title,
                    orphan.brokenLinkText
                )
            )
            dialog.cancelText(getString(R.string.action_cancel))
            dialog.items(
                candidates.map { BlockItem(it) },
                object : ResultCallback<BlockItem> {
                    // A null result does nothing. Otherwise the chosen block becomes the relink
                    // target.
                    override fun onResult(result: BlockItem?) {
                        result?.let { relink(orphan, it.block) }
                    }
                }
            )
            dialog.showPopup()
        }
    }

    private fun relink(orphan: OrphanLink, target: XBlock) {
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                // The write finishes on IO before the toast and the adapter update run on the main
                // thread.
                repository.relink(orphan.sourceBlockId, orphan.brokenLinkText, target)
            }

            ToastUtils.show(getString(R.string.lab_fix_bilink_relink_done,
                target.title ?: target.noteId ?: ""))

            // An orphan is identified by its source block and its broken link text together,
            // because one source block can hold more than one broken link. The index found here is
            // passed to the adapter's selectItem.
            val idx = orphans.indexOfFirst { it.sourceBlockId == orphan.sourceBlockId && it.brokenLinkText == orphan.brokenLinkText }
            if (idx >= 0) {
                orphanAdapter?.selectItem(idx)
            }
        }
    }

    /**
     * 弹窗展示的块条目
     */
    private class BlockItem(val block: XBlock) : PopupItem {

        /**
         * If the block has a title, the description is up to 40 characters of the first non-blank
         * content line. If not, popTitle already uses the content, so the description shows up to
         * 10 characters of noteId. The result is an empty string when neither exists.
         */
        override fun popDesc(): String {
            return if (!block.title.isNullOrBlank()) {
                block.content.orEmpty().lineSequence().firstOrNull { it.isNotBlank() }?.take(40) ?: ""
            } else {
                block.noteId?.take(10) ?: ""
            }
        }

        /**
         * Example: with a null title and content "\nShopping list\nmilk", the title is "Shopping
         * list". With no title and no content, it is the noteId, or else "Card" followed by
         * blockId.
         */
        override fun popTitle(): String {
            return block.title?.takeIf { it.isNotBlank() }
                ?: block.content?.lineSequence()?.firstOrNull { it.isNotBlank() }?.take(50)
                    ?: block.noteId ?: "Card${block.blockId}"
        }

        /**
         * The dialog identifies each item by the block's blockId converted with toInt().
         */
        override fun popId(): Int = block.blockId.toInt()
    }

    companion object {
        private const val TAG = "FixBiLink"
    }
}
