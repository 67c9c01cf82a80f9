/*
 * Lets the user choose which toolbar tools are shown and in what order, using two RecyclerViews: a
 * horizontal strip of active tools and a four-column grid of unused ones. Both lists are built
 * from the saved order and ToolbarRegistry. The id "func" is always left out, and "quick" and the
 * line-move tools appear only while their settings are on. Tapping a cell moves it to the end of
 * the other list, and dragging reorders the strip. Nothing is stored until confirm, which writes
 * the strip's ids plus hidden ids back to settings and broadcasts a change, while reset only
 * refills the lists in memory.
 */
package name.sydalia.think.setting

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AppHolder
import name.sydalia.think.BaseActivity2
import name.sydalia.think.BroadcastActions
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ToastUtils.ToastUtilsHolder
import name.sydalia.think.ToolbarItem
import name.sydalia.think.ToolbarRegistry

class ToolbarEditorActivity : BaseActivity2() {

    companion object {
        private const val TAG = "ToolbarEditor"
        /**
         * These ids are shown only while storage.isLineMoveEnabled() is true, and every filter in
         * this class treats both of them the same way.
         */
        private val proTools = listOf("line_move_up", "line_move_down")

        fun start(context: Context) {
            context.startActivity(Intent(context, ToolbarEditorActivity::class.java))
        }
    }

    private lateinit var rvActive: RecyclerView
    private lateinit var rvLibrary: RecyclerView

    private lateinit var activeAdapter: ActiveToolAdapter
    private lateinit var libraryAdapter: LibraryToolAdapter

    /**
     * The settings object is queried inside each filter, so the quick-tool and line-move switches
     * are read at the moment the lists are built or saved.
     */
    private val storage = AppHolder.settings()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_toolbar_editor)
        initToolbar(true, getString(R.string.toolbar_editor_title))

        rvActive  = findViewById(R.id.rvActive)
        rvLibrary = findViewById(R.id.rvLibrary)

        // setupLists must run first because it initialises both lateinit adapters, which onMove
        // and the confirm and reset handlers read.
        setupLists()
        setupDragSort()

        findViewById<View>(R.id.tvConfirm).setOnClickListener { confirmEdit(it) }
        findViewById<View>(R.id.tvReset).setOnClickListener { resetToDefault() }
    }

    private fun confirmEdit(view: View) {
        // An empty strip is refused with a toast, and the screen stays open with nothing saved.
        if (activeAdapter.items.isEmpty()) {
            ToastUtilsHolder.show(getString(R.string.toolbar_editor_keep_one))
            return
        }
        saveOrder()
        finish()
    }

    private fun resetToDefault() {
        // Rebuilds both lists from the registry defaults, using the same three filters as
        // setupLists, and stores nothing until confirmEdit runs.
        val defaultIds = ToolbarRegistry.defaultToolIds()
            .filter { it != "func" }
            .filter { id -> id != "quick" || storage.isQuickToolEnabled() }
            .filter { id -> id !in proTools || storage.isLineMoveEnabled() }
        val defaultTools = defaultIds.mapNotNull { ToolbarRegistry.findTool(it) }

        val library = ToolbarRegistry.allTools()
            .filterNot { it.id == "func" }
            .filter { it.id != "quick" || storage.isQuickToolEnabled() }
            .filter { it.id !in proTools || storage.isLineMoveEnabled() }
            .filter { it.id !in defaultIds }
            .toList()

        // items is the same list object that the click lambdas in setupLists captured, so it is
        // cleared and refilled in place. Assigning a new list would leave those lambdas editing a
        // list the adapter no longer shows.
        activeAdapter.items.clear()
        activeAdapter.items.addAll(defaultTools)
        activeAdapter.notifyDataSetChanged()

        libraryAdapter.items.clear()
        libraryAdapter.items.addAll(library)
        libraryAdapter.notifyDataSetChanged()
    }

    // ── Data ───────────────────────────────────────────────────

    private fun setupLists() {
        // The saved order sets the strip's order, and ids the registry no longer knows are dropped
        // by the mapNotNull below.
        val activeIds = storage.toolbarOrder()
            .filter { it != "func" }
            .filter { id -> id != "quick" || storage.isQuickToolEnabled() }
            .filter { id -> id !in proTools || storage.isLineMoveEnabled() }
        val activeTools = activeIds
            .mapNotNull { ToolbarRegistry.findTool(it) }
            .toMutableList()

        // The library keeps registry order and holds each filtered tool whose id is not in
        // activeIds, so a tool is never in both lists.
        val libraryTools = ToolbarRegistry.allTools()
            .filterNot { it.id == "func" }
            .filter { it.id != "quick" || storage.isQuickToolEnabled() }
            .filter { it.id !in proTools || storage.isLineMoveEnabled() }
            .filter { it.id !in activeIds }
            .toMutableList()

        activeAdapter  = ActiveToolAdapter(activeTools) { tool ->
            // onClick: 从工具栏移至库
            val pos = activeTools.indexOf(tool)
            // The holder's listener captures the item, not its position, so the current index is
            // looked up. It can be -1 if the item has already moved, and then nothing is moved.
            if (pos >= 0) {
                // The item is removed before notifyItemRemoved so that the adapter's count already
                // matches when RecyclerView asks for it.
                activeTools.removeAt(pos)
                activeAdapter.notifyItemRemoved(pos)
                // A moved tool is appended, so it shows up as the last cell of the other list.
                libraryTools.add(tool)
                libraryAdapter.notifyItemInserted(libraryTools.size - 1)
            }
        }
        libraryAdapter = LibraryToolAdapter(libraryTools) { tool ->
            // onClick: 从库移至工具栏
            val pos = libraryTools.indexOf(tool)
            if (pos >= 0) {
                libraryTools.removeAt(pos)
                libraryAdapter.notifyItemRemoved(pos)
                activeTools.add(tool)
                activeAdapter.notifyItemInserted(activeTools.size - 1)
            }
        }

        // The strip is a single scrolling row, matching the LEFT/RIGHT-only drag set up in
        // setupDragSort, while the library wraps into four columns.
        rvActive.layoutManager  = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        rvActive.adapter = activeAdapter
        rvLibrary.layoutManager = GridLayoutManager(this, 4)
        rvLibrary.adapter = libraryAdapter
    }

    private fun saveOrder() {
        // For example, if the saved order was [a, quick, b] with the quick tool off, the strip
        // shows [a, b]. After the user drags it to [b, a], hidden is [quick] and the stored order
        // becomes [b, a, quick]. Any "func" entry is dropped on save.
        val toolOrder = activeAdapter.items.map { it.id }
        // Tools hidden by the current settings stay in the saved order
        val allEnabled = storage.toolbarOrder().filter { it != "func" }
        val hidden = allEnabled.filter { id -> id !in toolOrder && ((id == "quick" && !storage.isQuickToolEnabled()) || (id in proTools && !storage.isLineMoveEnabled())) }
        val newOrder = toolOrder + hidden
        Logger.tag(TAG).log("[工具栏编辑] 确定保存 order=$newOrder")
        storage.setToolbarOrder(newOrder)
        // The broadcast is sent only after the new order is stored, so listeners that re-read
        // toolbarOrder see the new value.
        ActionBroadcaster.send(BroadcastActions.toolbarChangedAction)
    }

    // ── Drag & sort (horizontal) ───────────────────────────────

    private fun setupDragSort() {
        // Swipe directions are 0, so cells can only be dragged sideways and never swiped away.
        val callback = object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0
        ) {
            override fun onMove(rv: RecyclerView, vh: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                val from = vh.adapterPosition
                val to = target.adapterPosition
                // Each drag step swaps the dragged cell with the target it passes over, and
                // repeated swaps carry it along the strip. For example, dragging [a, b, c] from 0
                // to 2 goes through [b, a, c] and then [b, c, a].
                Collections.swap(activeAdapter.items, from, to)
                activeAdapter.notifyItemMoved(from, to)
                return true
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
                // swipe disabled
            }
        }
        // Only the strip gets the touch helper, so grid cells respond to taps but cannot be
        // dragged.
        ItemTouchHelper(callback).attachToRecyclerView(rvActive)
    }

    // ── Adapters ───────────────────────────────────────────────

    inner class ActiveToolAdapter(
        val items: MutableList<ToolbarItem>,
        val onRemove: (ToolbarItem) -> Unit,
    ) : RecyclerView.Adapter<ActiveToolAdapter.ActiveViewHolder>() {

        inner class ActiveViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivIcon)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActiveViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_toolbar, parent, false)
            return ActiveViewHolder(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: ActiveViewHolder, position: Int) {
            val item = items[position]
            // Icon and rotation are set on every bind because a recycled view keeps the values of
            // the item it showed before.
            holder.icon.setImageResource(item.iconRes)
            holder.icon.rotation = item.rotation
            // Strip cells have no text label, so the tool name is given only as a content
            // description for accessibility.
            holder.icon.contentDescription = getString(item.nameRes)
            // A new listener is set on each bind, so a recycled view never calls onRemove with the
            // item it showed before.
            holder.itemView.setOnClickListener { onRemove(item) }
        }
    }

    inner class LibraryToolAdapter(
        val items: MutableList<ToolbarItem>,
        val onAdd: (ToolbarItem) -> Unit,
    ) : RecyclerView.Adapter<LibraryToolAdapter.LibraryViewHolder>() {

        inner class LibraryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val icon: ImageView = view.findViewById(R.id.ivIcon)
            val name: TextView = view.findViewById(R.id.tvName)
            val proBadge: View = view.findViewById(R.id.viewPro)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LibraryViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_toolbar_editor, parent, false)
            return LibraryViewHolder(v)
        }

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: LibraryViewHolder, position: Int) {
            val item = items[position]
            holder.icon.setImageResource(item.iconRes)
            holder.icon.rotation = item.rotation
            // Unlike the strip, library cells show the tool name as visible text and also use it
            // as the cell's content description.
            holder.name.text = getString(item.nameRes)
            holder.itemView.contentDescription = getString(item.nameRes)
            // pro badge is always hidden
            holder.proBadge.visibility = View.GONE
            holder.itemView.setOnClickListener { onAdd(item) }
        }
    }
}
