/*
 * Finds main notes whose normalized content is identical and lets the user move extra copies to
 * the trash. On create, the screen shows a spinner and scans on the IO dispatcher. It then builds
 * fingerprint groups plus a flat list of header and note rows, and shows either that list or an
 * empty message. Choosing a note opens a confirmation dialog; confirming moves the note to the
 * trash off the main thread and broadcasts its removal. The groups left with fewer than two notes
 * are then dropped, and the list is rebuilt from the same shared map and list.
 */
package name.sydalia.think.activity

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.App
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.BlockRepository
import name.sydalia.think.ContentNormalizer
import name.sydalia.think.DuplicateNoteAdapter
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

class DuplicateNoteActivity : BaseActivity2() {

    companion object {
        private const val TAG = "DuplicateNote"
    }

    fun clearViewCache() {
        viewCache.clear()
    }

    /**
     * Checks the cache first and calls findViewById only on a miss; a view that is not found
     * returns null and is not cached, so later calls look it up again.
     */
    fun findCachedView(i: Int): View? {
        val map = viewCache
        var view: View? = map[i]
        if (view != null) {
            return view
        }
        val view2 = findViewById<View>(i) ?: return null
        map[i] = view2
        return view2
    }

    val viewCache = mutableMapOf<Int, View>()
    private val blockSource: BlockRepository = App.get().blockRepository()
    private val blockStore = BiLinkRepository()
    /**
     * Keyed by content fingerprint; each value is sorted by publish time and holds at least two
     * blocks after every rebuild.
     */
    private val groupedBlocks = mutableMapOf<String, MutableList<XBlock>>()
    /**
     * One Header followed by that group's Note rows, repeated for each group; the adapter is given
     * this same list object.
     */
    private val listItems = mutableListOf<DuplicateNoteAdapter.Item>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var tvEmpty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_duplicate_note)

        initToolbar(true, "查找重复笔记")

        recyclerView = findViewById(R.id.recycler_view)
        progressBar = findViewById(R.id.progress_bar)
        tvEmpty = findViewById(R.id.tv_empty)

        loadDuplicates()
    }

    private fun loadDuplicates() {
        showLoading()

        // Only the scan runs on IO; updateGroups and refreshViews run after withContext returns,
        // on the lifecycle scope's main dispatcher, because they change shared state and views.
        lifecycleScope.launch {
            val duplicates = withContext(Dispatchers.IO) {
                scanDuplicates()
            }
            updateGroups(duplicates)
            refreshViews()
        }
    }

    private suspend fun scanDuplicates(): Map<String, List<XBlock>> {
        val allBlocks = blockSource.queryMainBlocks()
        // 仅处理 noteId 非空且不以 def-note- 开头的笔记
        val candidates = allBlocks.filter { b ->
            val id = b.noteId
            id != null && id.isNotEmpty() &&
            !id.startsWith("def-note-")
        }
        Logger.tag(TAG).log("[DEDUP] 扫描开始: 总主笔记=${allBlocks.size}, 候选=${candidates.size}")

        // 使用 HashMap 按内容指纹分组，指纹为空的笔记单独 skip，避免空笔记互相合并
        val buckets = HashMap<String, MutableList<XBlock>>()
        var skipped = 0
        for (block in candidates) {
            val key = ContentNormalizer.normalize(block.content)
            // Blocks with an empty fingerprint are counted as skipped, so empty notes never form a
            // group together.
            if (key.isEmpty()) {
                skipped++
                continue
            }
            buckets.getOrPut(key) { mutableListOf() }.add(block)
        }

        // 只保留重复组（≥2 条相同指纹）
        val duplicates = mutableMapOf<String, MutableList<XBlock>>()
        for ((key, list) in buckets) {
            // For example, a key shared by three notes keeps its group, while a key with one note
            // is dropped.
            if (list.size >= 2) {
                duplicates[key] = list
            }
        }

        var totalDup = 0
        for ((_, list) in duplicates) totalDup += list.size
        Logger.tag(TAG).log("[DEDUP] 扫描结束: 跳过过短/空=$skipped, 重复组=${duplicates.size}, 涉及笔记=$totalDup")
        Logger.log(TAG, "[DEDUP] 扫描完成: 总主笔记=${allBlocks.size}, 重复组=${duplicates.size}, 涉及笔记=$totalDup")
        return duplicates
    }

    private fun updateGroups(duplicates: Map<String, List<XBlock>>) {
        groupedBlocks.clear()
        listItems.clear()

        // Groups are ordered by fingerprint text, and headers are numbered from 1 in that order.
        duplicates.entries.sortedWith(compareBy { it.key })
            .forEachIndexed { i, entry ->
                val group = entry.value.sortedBy { it.published?.time ?: 0L }
                groupedBlocks[entry.key] = group.toMutableList()

                listItems.add(
                    DuplicateNoteAdapter.Item.Header(
                        i + 1,
                        group.size,
                        entry.key
                    )
                )
                group.forEach { block ->
                    listItems.add(DuplicateNoteAdapter.Item.Note(block, entry.key))
                }
            }
    }

    private fun refreshViews() {
        progressBar.visibility = View.GONE
        if (listItems.isEmpty()) {
            tvEmpty.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
            // A new layout manager and adapter are created on every refresh, including after each
            // deletion.
            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.adapter = DuplicateNoteAdapter(listItems) { block ->
                showDeleteConfirm(block)
            }
        }
    }

    private fun showLoading() {
        progressBar.visibility = View.VISIBLE
        recyclerView.visibility = View.GONE
        tvEmpty.visibility = View.GONE
    }

    private fun showDeleteConfirm(block: XBlock) {
        val title = block.title?.takeIf { it.isNotBlank() } ?: "无标题"
        MaterialDialog.DialogBuilder(this)
            .title("移入回收站")
            .content("确认将「$title」移入回收站？\n\n可在回收站恢复，不会永久删除。")
            .positiveButton("移入回收站") { _, _ ->
                moveBlockToTrash(block)
            }
            .cancelButton()
            .show()
    }

    private fun moveBlockToTrash(block: XBlock) {
        showLoadingDialog("正在移入回收站...", false)
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                blockStore.moveToTrash(block)
                // The broadcast goes out only after moveToTrash returns, so listeners hear of the
                // removal once it has been stored.
                ActionBroadcaster.send("name.sydalia.action.blockRemoved", Wrap.ActionRemove(block, false))
            }
            hideLoadingDialog()
            Logger.tag(TAG).log("[DEDUP] 已移入回收站: blockId=${block.blockId}, noteId=${block.noteId}, title=${block.title}")
            ToastUtils.show("已移入回收站")
            // Groups are pruned in memory instead of rescanning the whole repository.
            removeBlockFromGroups(block)
            refreshViews()
        }
    }

    private fun removeBlockFromGroups(block: XBlock) {
        // 从每组中移除该笔记，若组不足 2 条则整组消失（不再是重复），否则整组保留
        val newGroups = mutableMapOf<String, MutableList<XBlock>>()
        for ((key, list) in groupedBlocks) {
            // Matches on blockId in every group. For example, a group of two drops to one and
            // disappears, while a group of three stays with two.
            list.removeAll { it.blockId == block.blockId }
            if (list.size >= 2) {
                newGroups[key] = list
            }
        }
        // updateGroups clears groupedBlocks, but newGroups keeps its own references to the lists,
        // so the surviving groups are re-sorted and rebuilt safely.
        updateGroups(newGroups)
    }
}
