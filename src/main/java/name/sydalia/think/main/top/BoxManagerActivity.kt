/*
 * Shows the user's boxes in a reorderable list and lets them add boxes, open a box's settings, and
 * save a new order after a drag. onCreate binds the views, builds the adapter and drag helper,
 * then subscribes to the view model's box list and asks it to load. Each emission of that list
 * replaces the adapter data and toggles between the list and the empty-state text. Dragging
 * changes only the adapter's in-memory list until the drag ends, and then the whole list is handed
 * to the view model in its new order.
 */
package name.sydalia.think.main.top

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import name.sydalia.think.AppConstants
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.BoxLimitConfig
import name.sydalia.think.BoxViewModel
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DialogView
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.ToastUtil
import name.sydalia.think.entity.XBox

class BoxManagerActivity : BaseActivity<BoxViewModel>() {

    private lateinit var boxRecyclerView: RecyclerView
    private lateinit var emptyStateView: TextView
    private lateinit var boxAdapter: BaseQuickAdapter<XBox>
    private lateinit var itemTouchHelper: ItemTouchHelper
    /**
     * Set when a drag starts and cleared when the touch helper returns to idle, so the order is
     * saved once per finished drag and not on other idle transitions.
     */
    private var isDragging = false

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, BoxManagerActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_box_manager)

        initToolbar(showBackIcon = true, toolbarTitle = getString(R.string.title_box_manager))

        // Order matters: the views must be bound before the recycler is set up, and boxAdapter
        // must exist before observeBoxes, whose callback writes to it.
        bindViews()
        setupRecyclerView()
        observeBoxes()
        
        // If viewModel is null, nothing is observed or loaded and the list stays empty.
        viewModel?.load()
    }

    private fun bindViews() {
        boxRecyclerView = findViewById(R.id.rvBoxes)
        emptyStateView = findViewById(R.id.tvEmptyState)
    }

    private fun setupRecyclerView() {
        boxAdapter = object : BaseQuickAdapter<XBox>(this, R.layout.item_ai_ability) {
            @SuppressLint("ClickableViewAccessibility")
            override fun convert(holder: BaseViewHolder?, box: XBox?, position: Int) {
                // Boxes whose includeInHome is false get their name wrapped in the
                // box_manager_empty format string; a null box shows an empty title.
                val displayName = if (box != null && !box.includeInHome) {
                    getString(R.string.box_manager_empty, box.name)
                } else {
                    box?.name ?: ""
                }

                holder?.setText(R.id.tvTitle, displayName)

                // Returning true on ACTION_DOWN consumes the touch on the handle and starts the
                // drag at once, because long-press drag is turned off below.
                holder?.setOnTouchListener(R.id.ivDrag) { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        holder.beginDrag()
                        true
                    } else {
                        false
                    }
                }

                holder?.itemView?.setOnClickListener {
                    if (box != null) {
                        BoxSettingActivity.start(this@BoxManagerActivity, box)
                    }
                }

                holder?.setOnClickListener(R.id.tvTitle) {
                    if (box != null) {
                        BoxSettingActivity.start(this@BoxManagerActivity, box)
                    }
                }

                // The popup is anchored to the whole row, not to the tapped icon v.
                holder?.setOnClickListener(R.id.ivMenuMore) { v ->
                    if (box != null) {
                        this@BoxManagerActivity.showBoxMenu(box, holder.itemView)
                    }
                }
            }
        }

        boxRecyclerView.layoutManager = LinearLayoutManager(this)
        boxRecyclerView.adapter = boxAdapter

        val touchHelper = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            // Disabled so a drag can only begin from the row's drag handle through beginDrag.
            override fun isLongPressDragEnabled(): Boolean = false

            // The helper calls this for each row the dragged item crosses, so a swap of neighbours
            // acts as a move: dragging A down over B and then over C in [A, B, C] swaps 0 with 1
            // and then 1 with 2, giving [B, C, A].
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition

                // Either row may be mid-layout or removed, in which case it has no adapter
                // position and the move is refused.
                if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
                    return false
                }

                val data = boxAdapter.data
                if (data.isNotEmpty() && from < data.size && to < data.size) {
                    Collections.swap(data, from, to)
                    boxAdapter.notifyItemMoved(from, to)
                }

                // Returns true even when the bounds check skipped the swap.
                return true
            }

            // Swipe directions are 0, so this is never reached with a real swipe.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                super.onSelectedChanged(viewHolder, actionState)
                when (actionState) {
                    ItemTouchHelper.ACTION_STATE_DRAG -> {
                        isDragging = true
                    }
                    ItemTouchHelper.ACTION_STATE_IDLE -> {
                        if (isDragging) {
                            isDragging = false
                            // Copies the adapter list as it stands after all the swaps, so the
                            // view model gets the final order from top to bottom.
                            val boxes = boxAdapter.data.toMutableList()
                            if (boxes.isNotEmpty()) {
                                // Logs each box as its name followed by the last six characters of
                                // its id.
                                val boxNames = boxes.joinToString { "${it.name}(${it.boxId.takeLast(6)})" }
                                Logger.info("[BOX-SORT] 拖拽结束，准备保存 ${boxes.size} 个盒子: $boxNames")
                                viewModel?.saveBoxOrder(boxes)
                            }
                        }
                    }
                }
            }
        }

        itemTouchHelper = ItemTouchHelper(touchHelper)
        itemTouchHelper.attachToRecyclerView(boxRecyclerView)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add_simple, menu)
        val item = menu.findItem(R.id.action_add)
        item?.tooltipText = getString(R.string.a11y_add)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_add -> {
                // Only boxes that are not the default box count toward the limit; with a maximum
                // of 5 and five such boxes, the limit dialog opens instead of the add dialog.
                val activeCount = boxAdapter.data.count { !it.isDefaultBox }
                if (activeCount >= BoxLimitConfig.maxCount()) {
                    showBoxLimitDialog()
                    Analytics.logEvent("添加超额了")
                } else {
                    showAddBoxDialog()
                    Analytics.logEvent("添加 Box")
                }
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun showAddBoxDialog() {
        DialogBuilder.Builder(this)
            .title(R.string.title_add_box)
            .content(getString(R.string.box_title_tip_add, BoxLimitConfig.maxCount()))
            .positiveText(R.string.action_confirm)
            .input()
            .cancelable(false)
            .cancelOnTouchOutside(false)
            .inputCallback(object : DialogBuilder.InputCallback {
                override fun onInput(
                    input: String,
                    dialogView: DialogView,
                    dialog: MaterialDialog
                ) {
                    // On invalid input the method returns before dismiss, so the dialog stays open
                    // and shows the tip; it cannot be cancelled by back or an outside tap.
                    if (input.contains(AppConstants.hashTag)) {
                        dialogView.setTip(R.string.box_no_hash)
                        return
                    }

                    // Names longer than ten characters are rejected; exactly ten is allowed.
                    if (input.length > 10) {
                        dialogView.setTip(R.string.box_max_length)
                        return
                    }

                    dialog.dismiss()
                    // The new box's order is the current item count, so with three boxes it gets
                    // order 3 and sorts after them.
                    val order = boxAdapter.itemCount
                    viewModel?.addBox(input, order)
                    ToastUtil.show(this@BoxManagerActivity.getString(R.string.toast_box_added, input))
                }
            }).show()
    }

    private fun showBoxMenu(box: XBox, anchor: View) {
        val popup = PopupMenu(this, anchor)
        popup.menuInflater.inflate(R.menu.menu_box_options, popup.menu)
        val settingsItem = popup.menu.findItem(R.id.action_settings)
        settingsItem?.tooltipText = getString(R.string.a11y_settings)
        popup.setOnMenuItemClickListener { onBoxMenuItemClicked(box, it) }
        popup.show()
    }

    private fun onBoxMenuItemClicked(box: XBox, item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_settings -> {
                BoxSettingActivity.start(this, box)
                true
            }

            else -> false
        }
    }

    private fun showBoxLimitDialog() {
        MaterialDialog.Builder(this)
            .title(R.string.title_tip_box_limit)
            .message(this.getString(R.string.msg_box_limit, BoxLimitConfig.maxCount()))
            .positive()
            .show()
    }

    /**
     * Runs after onCreate too, so the first launch loads twice; it also refreshes the list when
     * returning from BoxSettingActivity.
     */
    override fun onResume() {
        super.onResume()
        viewModel?.load()
    }

    private fun observeBoxes() {
        viewModel?.boxes?.observe(this) { boxes ->
            boxAdapter.setNewData(boxes)
            if (boxes.isEmpty()) {
                emptyStateView.visibility = View.VISIBLE
                boxRecyclerView.visibility = View.GONE
            } else {
                emptyStateView.visibility = View.GONE
                boxRecyclerView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Relies on itemTouchHelper, which is set at the end of setupRecyclerView; it is only called
     * from a touch on a bound row, after that point.
     */
    private fun BaseViewHolder.beginDrag() {
        itemTouchHelper.startDrag(this)
    }
}
