/*
 * Shows a list of tags that the user reorders by dragging, then saves the new order through the
 * view model. setupRecyclerView builds the adapter and attaches the ItemTouchHelper. Its onMove
 * callback reorders the adapter's dataList in place. When a drag ends, the finish menu item
 * appears, and tapping it passes that same list to saveSort. The saveSortEvent observer then shows
 * a toast and closes the screen. onCreate sets up the list before registering observers, because
 * those observers call mTagAdapter, and calls render(intent) last.
 */
package name.sydalia.think.main.sort

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.R
import name.sydalia.think.TagViewModel
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XTag

class SortTagActivity : BaseActivity<TagViewModel>() {
    companion object Starter {
        /**
         * The optional master tag is added as the "entity" extra only when it is non-null. Tapping
         * a row's sub-list icon opens another instance of this screen for that tag.
         */
        fun start(context: Context, master: XTag? = null) {
            context.startActivity(Intent(context, SortTagActivity::class.java).apply {
                master?.apply {
                    putExtra("entity", master)
                }
            })
        }
    }

    private val tag = "SortTagActivity"
    private lateinit var rvTagList: RecyclerView
    private lateinit var mTagAdapter: BaseQuickAdapter<XTag>
    private var menu: Menu? = null

    private var touchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {

        override fun getMovementFlags(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder
        ): Int {
            // Items can be dragged in all four directions. The swipe flags are 0, so onSwiped is
            // never triggered.
            return makeMovementFlags(
                ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
                0
            )
        }

        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            // Adjacent swaps shift the dragged item one slot at a time. Moving from 1 to 4 swaps
            // (1,2), (2,3) and (3,4), so the item lands at 4 and items 2 to 4 each move up one.
            // Moving from 4 to 1 swaps (4,3), (3,2) and (2,1).
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(mTagAdapter.dataList, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(mTagAdapter.dataList, i, i - 1)
                }
            }
            // dataList already holds the new order, so only the move animation needs to be
            // reported.
            mTagAdapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

        }

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // The idle state is reached when a drag ends. menu is null until onCreateOptionsMenu
            // runs, and in that case the update is skipped.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                menu?.findItem(R.id.action_finish)?.isVisible = true
            }
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        init(true, "标签排序")
        setContentView(R.layout.activity_tag_manage)
        rvTagList = findViewById(R.id.rvList)
        setupRecyclerView()
        observeViewModel()
        dataViewModel?.render(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.menu = menu
        menuInflater.inflate(R.menu.menu_finish, menu)
        // Stays hidden until the first drag finishes, so saving is offered only after the user has
        // reordered something.
        menu.findItem(R.id.action_finish).isVisible = false
        menu.findItem(R.id.action_finish).setIcon(R.drawable.ic_done_black_24dp)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_finish) {
            // The adapter's list is the one onMove reordered in place, so it carries the on-screen
            // order.
            dataViewModel?.saveSort(mTagAdapter.dataList)
            Analytics.onEvent("拖拽排序")
        }
        return super.onOptionsItemSelected(item)
    }

    private fun observeViewModel() {
        dataViewModel?.apply {
            ignoreTag.observe(this@SortTagActivity) { tag ->
                mTagAdapter.removeItem(tag)
            }

            saveSortEvent.observe(this@SortTagActivity) {
                ToastUtils.showToast("已保存")
                finish()
            }

            allTag.observe(this@SortTagActivity) {tags ->
                mTagAdapter.updateData(tags)
            }

            scrollToTagEvent.observe(this@SortTagActivity) { }
        }
    }

    private fun scrollToTag(tag: XTag?) {
        if (tag == null) {
            return
        }
        // wait until the current layout pass is over
        if (rvTagList.isComputingLayout) {
            // scrollToTag runs from convert while rows are being bound. Posting delays the scroll
            // until that layout pass completes.
            rvTagList.post {
                dataViewModel?.realScrollToTag(tag)
            }
        } else {
            dataViewModel?.realScrollToTag(tag)
        }
    }

    private fun setupRecyclerView() {
        mTagAdapter = object : BaseQuickAdapter<XTag>(
            this, R.layout.item_tag_manage
        ) {
            @SuppressLint("ClickableViewAccessibility")
            override fun convert(
                holder: BaseViewHolder?, item: XTag?, position: Int
            ) {
                holder?.setText(R.id.tvTitle, item?.name)
                holder?.setText(R.id.tvCount, "${item?.blockCount}")
                holder?.setVisible(R.id.ivSubList, item?.subCard.isNullOrEmpty().not())
                // The drag starts as soon as the handle is pressed, without a long press.
                // Returning true consumes every touch event on the handle.
                holder?.setOnTouchListener(R.id.ivMenu) { _, event ->
                    if (event?.action == MotionEvent.ACTION_DOWN) {
                        startDrag(holder)
                    }
                    true
                }
                holder?.setOnClickListener(R.id.ivSubList) {_ ->
                    Starter.start(this@SortTagActivity, item)
                }

                // A null item is treated as count -1 and reaches scrollToTag, which returns early
                // for null.
                if ((item?.blockCount ?: -1) < 0) {
                    scrollToTag(item)
                }
            }
        }
        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = RecyclerView.VERTICAL
        rvTagList.layoutManager = linearLayoutManager
        rvTagList.adapter = mTagAdapter
        // Attached after the adapter is set, so dragging works on the bound rows.
        touchHelper.attachToRecyclerView(rvTagList)
    }

    private fun startDrag(holder: BaseViewHolder) {
        touchHelper.startDrag(holder)
    }
}
