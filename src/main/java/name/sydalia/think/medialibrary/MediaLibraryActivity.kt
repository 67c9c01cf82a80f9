/*
 * Shows a three-column grid of media items (images, videos, attachments and recordings) filtered
 * by a tab bar, backed by MediaViewModel. On create, the views and adapter are set up and the
 * LiveData observers attached. The block id is then read, and the local cache is checked to choose
 * between a blocking first sync and a direct load followed by a background sync. Tab changes,
 * scrolling near the end and deletions all go through loadMedia, which asks the view model for a
 * full refresh or the next page. The observers push items into the adapter and switch the loading
 * overlay, empty state and footer.
 */
package name.sydalia.think.medialibrary

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import name.sydalia.think.BaseActivity2
import name.sydalia.think.Logger
import name.sydalia.think.MediaItem
import name.sydalia.think.MediaItemBinder
import name.sydalia.think.MediaType
import name.sydalia.think.MediaViewModel
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.activity.NoteDetailActivity

class MediaLibraryActivity : BaseActivity2() {

    private lateinit var viewModel: MediaViewModel
    private lateinit var tabLayout: TabLayout
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: MediaGridAdapter
    private lateinit var emptyStateLayout: LinearLayout
    private lateinit var emptyTipView: TextView
    private lateinit var loadingOverlay: FrameLayout
    private lateinit var loadingMoreLayout: LinearLayout
    private lateinit var loadingMoreText: TextView
    private lateinit var loadingMoreProgress: ProgressBar

    /**
     * Filter for the current tab, where null means every type; it is passed to each view model
     * load and used to pick the empty-state wording.
     */
    private var currentType: MediaType? = null

    /**
     * The order must match the tab positions, because tabs are added in this order and looked up
     * by position; the first entry's null type stands for all media.
     */
    private val tabItems = listOf(
        TabItem("全部", null),
        TabItem("图片", MediaType.IMAGE),
        TabItem("视频", MediaType.VIDEO),
        TabItem("附件", MediaType.ATTACHMENT),
        TabItem("录音", MediaType.VOICE)
    )

    companion object {
        private const val TAG = "MediaLibraryActivity"

        const val BLOCK_ID_EXTRA = "block_id"
        const val SCROLL_POSITION_EXTRA = "scroll_position"

        fun start(context: Context) {
            context.startActivity(Intent(context, MediaLibraryActivity::class.java))
        }

        // Without this extra, onCreate reads a block id of 0.
        fun startForBlock(context: Context, blockId: Long) {
            context.startActivity(Intent(context, MediaLibraryActivity::class.java).apply {
                putExtra(BLOCK_ID_EXTRA, blockId)
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_media_library)

        initToolbar(true, "我的资源")
        setupWindow()

        // initViews must run before observeViewModel, since the observers use the adapter and
        // views created here. The view model itself is only assigned inside observeViewModel, so
        // blockId can be set and the cache checked only after that call.
        initViews()
        observeViewModel()
        viewModel.blockId = intent.getLongExtra(BLOCK_ID_EXTRA, 0)
        checkCacheAndSync()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.release()
    }

    /**
     * 检查缓存并进行相应同步
     */
    private fun checkCacheAndSync() {
        // With an empty cache the list stays hidden behind the overlay until the first sync
        // finishes, then loads. Otherwise cached items are loaded at once and the sync runs behind
        // them.
        viewModel.checkCacheEmpty { cacheIsEmpty ->
            if (cacheIsEmpty) {
                Logger.withTag(TAG).log("缓存为空，执行首次同步")
                loadingOverlay.visibility = View.VISIBLE
                recyclerView.visibility = View.INVISIBLE
                viewModel.startFirstSync {
                    loadMedia(isRefresh = true)
                }
            } else {
                Logger.withTag(TAG).log("缓存有数据，直接加载")
                loadMedia(isRefresh = true)
                viewModel.syncInBackground()
            }
        }
    }

    private fun isSyncEnabled(): Boolean {
        return ProManager.getInstance().isSyncEnabled()
    }

    private data class TabItem(
        val title: String,
        val mediaType: MediaType?
    )

    private fun initViews() {
        tabLayout = findViewById(R.id.tabLayout)
        recyclerView = findViewById(R.id.recyclerView)
        emptyStateLayout = findViewById(R.id.llEmptyState)
        emptyTipView = findViewById(R.id.tvEmptyTip)
        loadingOverlay = findViewById(R.id.flLoadingOverlay)
        loadingMoreLayout = findViewById(R.id.llLoadingMore)
        loadingMoreText = findViewById(R.id.tvLoadingMore)
        loadingMoreProgress = findViewById(R.id.pbLoadingMore)

        tabItems.forEach { item ->
            tabLayout.addTab(tabLayout.newTab().setText(item.title))
        }

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // A null tab falls back to position 0, the all-media entry; the list is always
                // reloaded from the start when the filter changes.
                currentType = tabItems[tab?.position ?: 0].mediaType
                loadMedia(isRefresh = true)
            }

            // Tapping the selected tab again forces a fresh reload with the same filter.
            override fun onTabReselected(tab: TabLayout.Tab?) {
                loadMedia(isRefresh = true)
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
        })

        recyclerView.layoutManager = GridLayoutManager(this, 3)
        adapter = MediaGridAdapter(this, ArrayList(), { item, imageView ->
            onItemClick(item, imageView)
        }, { item, imageView ->
            onItemLongClick(item, imageView)
        })
        recyclerView.setAdapter(adapter)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Paging is checked only while scrolling down. For example, with 30 items, the
                // first visible at 12 and 9 visible, 12 + 9 = 21 is at least 30 - 10 = 20, so the
                // next page is requested.
                if (dy > 0) {
                    val layoutManager = recyclerView.layoutManager as GridLayoutManager
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // 距离末尾不足 10 项时加载下一页
                    if (firstVisibleItem + visibleItemCount >= totalItemCount - 10) {
                        // A null LiveData value counts as false here, so no page is requested
                        // until the view model has reported that it is idle and has more.
                        val isLoading = viewModel.getIsLoading().value == true
                        val hasMore = viewModel.getHasMore().value == true
                        if (!isLoading && hasMore) {
                            loadMedia(isRefresh = false)
                        }
                    }
                }
            }
        })
    }

    private fun loadMedia(isRefresh: Boolean) {
        // Only a refresh covers the grid with the overlay; page loads show the footer instead.
        // updateLoadingState hides the overlay again once loading ends.
        if (isRefresh) {
            loadingOverlay.visibility = View.VISIBLE
            recyclerView.visibility = View.INVISIBLE
        }
        viewModel.loadMedia(currentType, isRefresh)
    }

    private fun onItemClick(item: MediaItem, sharedImageView: ImageView) {
        Logger.d(TAG, "点击媒体: type=${item.mediaType}, uri=${item.mediaUri}, blockId=${item.blockId}")
        openNote(item.blockId)
    }

    private fun onItemLongClick(item: MediaItem, sharedImageView: ImageView): Boolean {
        Logger.d(TAG, "长按媒体: type=${item.mediaType}, uri=${item.mediaUri}, blockId=${item.blockId}")
        showItemMenu(item)
        return true
    }

    private fun openNote(blockId: Long) {
        Logger.d(TAG, "打开笔记详情: blockId=$blockId")
        try {
            // Any exception from opening the note is logged and shown as a toast, so the library
            // screen stays open.
            NoteDetailActivity.startById(this, blockId)
        } catch (e: Exception) {
            Logger.e(TAG, "打开笔记详情失败", e)
            ToastUtils.show("打开笔记失败: ${e.message}")
        }
    }

    private fun showMediaInfo(item: MediaItem) {
        val message = buildString {
            append("类型: ${item.mediaType}")
            append("\n")
            append("路径: ${item.mediaUri}")
            append("\n")
            append("笔记ID: ${item.blockId}")
            append("\n")
            append("笔记标题: ${item.blockTitle}")
            append("\n")
            append("创建时间: ${item.createdAt}")
            append("\n")
            // The size line appears only for a positive size; the duration is printed as raw
            // seconds.
            item.fileSize?.let { size ->
                if (size > 0) {
                    append("文件大小: ${formatSize(size)}")
                    append("\n")
                }
            }
            item.duration?.let { duration ->
                append("时长: ${duration}秒")
                append("\n")
            }
        }

        AlertDialog.Builder(this)
            .setTitle("媒体详情")
            .setMessage(message)
            .setPositiveButton("确定", null)
            .setNeutralButton("查看笔记") { _, _ ->
                openNote(item.blockId)
            }
            .show()
    }

    private fun showItemMenu(item: MediaItem) {
        val items = arrayOf<CharSequence>(
            "查看图片详情",
            "查看笔记详情",
            "删除资源"
        )

        AlertDialog.Builder(this)
            .setTitle(item.displayTitle)
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showMediaInfo(item)
                    1 -> openNote(item.blockId)
                    2 -> showDeleteConfirm(item)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun showDeleteConfirm(item: MediaItem) {
        // This when is used as a value, so it must cover each MediaType; adding a type means
        // adding a label here.
        val typeName = when (item.mediaType) {
            MediaType.IMAGE -> "图片"
            MediaType.VIDEO -> "视频"
            MediaType.VOICE -> "录音"
            MediaType.ATTACHMENT -> "附件"
        }

        AlertDialog.Builder(this)
            .setTitle("确认删除")
            .setMessage("确定要删除这个${typeName}吗？\n将从笔记中移除此资源并删除本地文件。")
            .setPositiveButton("删除") { _, _ ->
                viewModel.deleteMedia(item) {
                    loadMedia(isRefresh = true)
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    /**
     * Integer division truncates: 1536 bytes shows as 1 KB and 5,000,000 bytes as 4 MB. A null
     * size gives an empty string.
     */
    private fun formatSize(size: Long?): String {
        if (size == null) return ""
        return when {
            size < 1024 -> "$size B"
            size < 1024 * 1024 -> "${size / 1024} KB"
            else -> "${size / (1024 * 1024)} MB"
        }
    }

    private fun observeViewModel() {
        // The view model is scoped to this activity, and each observer is bound to its lifecycle,
        // so no callbacks arrive after destruction.
        viewModel = ViewModelProvider(this)[MediaViewModel::class.java]

        viewModel.getMediaItems().observe(this) { items ->
            adapter.updateItems(items)
            updateEmptyState(items)
        }

        viewModel.getIsLoading().observe(this) { isLoading ->
            updateLoadingState(isLoading)
        }

        // While syncing, the footer is forced visible; when syncing stops, its visibility is
        // recomputed from the loading state and item count.
        viewModel.getIsSyncing().observe(this) { isSyncing ->
            if (isSyncing) {
                loadingMoreLayout.visibility = View.VISIBLE
            } else {
                updateLoadingMore()
            }
        }

        // An empty status only restores the default footer text and leaves visibility to the other
        // observers.
        viewModel.getSyncProgress().observe(this) { status ->
            if (status.isNotEmpty()) {
                loadingMoreLayout.visibility = View.VISIBLE
                loadingMoreText.text = status
            } else {
                loadingMoreText.text = "加载更多..."
            }
        }
    }

    private fun updateEmptyState(items: List<MediaItem>) {
        if (items.isEmpty()) {
            recyclerView.visibility = View.INVISIBLE
            emptyStateLayout.visibility = View.VISIBLE

            // A null currentType matches the all-media tab; the fallback label is used only if no
            // tab has that type.
            val tabName = tabItems.find { it.mediaType == currentType }?.title ?: "媒体"
            emptyTipView.text = "暂无${tabName}文件"
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyStateLayout.visibility = View.GONE
        }
    }

    private fun updateLoadingMore() {
        val isLoading = viewModel.getIsLoading().value == true
        val hasItems = (viewModel.getMediaItems().value?.isNotEmpty() == true)

        // The footer shows only for a load that adds to a non-empty list, since an initial or
        // empty-list load is covered by the overlay or the empty state.
        loadingMoreLayout.visibility = if (hasItems && isLoading) View.VISIBLE else View.GONE
    }

    private fun updateLoadingState(isLoading: Boolean) {
        updateLoadingMore()
        // The overlay is cleared only when loading finishes; while a load runs, only the footer
        // state is updated.
        if (isLoading == false) {
            loadingOverlay.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Binding and click handling are delegated to MediaItemBinder, which receives the activity's
     * click and long-click callbacks.
     */
    private class MediaGridAdapter(
        context: Context,
        data: MutableList<MediaItem>,
        private val onItemClick: (MediaItem, ImageView) -> Unit,
        private val onItemLongClick: (MediaItem, ImageView) -> Boolean
    ) : BaseQuickAdapter<MediaItem>(
        context,
        R.layout.item_media_library,
        data
    ) {
        private val binder = MediaItemBinder(
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick
        )

        override fun bindItem(holder: BaseViewHolder, item: MediaItem, position: Int) {
            binder.bind(holder, item, position)
        }

        /**
         * The whole list is replaced and every row rebound on each update, including page loads,
         * because the view model emits the full accumulated list.
         */
        fun updateItems(items: List<MediaItem>) {
            dataList.clear()
            dataList.addAll(items)
            notifyDataSetChanged()
        }
    }
}
