/*
 * Manages the quick-input list. A switch stores the enabled flag in cloud settings and broadcasts
 * the updated settings. A vertical RecyclerView shows XQuick entries, and each row can be dragged
 * by its handle to reorder it. The view model supplies the list through listData and through add,
 * update and remove events, and every local change is followed by saveOrder with the whole adapter
 * list. Menu items add built-in entries or open an add dialog, and users who are not pro are
 * limited to one entry.
 */
package name.sydalia.think.main.input.quick

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import name.sydalia.base.widget.switchbutton.SwitchButton
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.CenterImageSpan
import name.sydalia.think.CloudSettings
import name.sydalia.think.ColorResolver
import name.sydalia.think.DialogUtils
import name.sydalia.think.DimenUtils
import name.sydalia.think.ProManager
import name.sydalia.think.QuickAddDialog
import name.sydalia.think.QuickViewModel
import name.sydalia.think.R
import name.sydalia.think.SpanUtils
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XQuick
import name.sydalia.think.openLink

class SettingQuickActivity : BaseActivity<QuickViewModel>() {
    /**
     * These views resolve lazily, so each must first be read after setContentView in onCreate.
     */
    private val flItemRoot by lazy {
        findViewById<FrameLayout>(R.id.flItemRoot)
    }

    private val clItemLayout by lazy {
        findViewById<ConstraintLayout>(R.id.clItemLayout)
    }

    private val title by lazy {
        findViewById<TextView>(android.R.id.title)
    }

    private val summary by lazy {
        findViewById<TextView>(android.R.id.summary)
    }

    private val ivAboutInfo by lazy {
        findViewById<ImageView>(R.id.ivAboutInfo)
    }

    private val switchWidget by lazy {
        findViewById<SwitchButton>(R.id.switchWidget)
    }
    private val rvList by lazy {
        findViewById<RecyclerView>(R.id.rvList)
    }

    private val tvEmpty: View by lazy {
        findViewById<View>(R.id.tvEmpty)
    }

    /**
     * Assigned in setupRecyclerView. The drag callback, the menu handlers and the observers all
     * read it, so they depend on onCreate having run that step first.
     */
    private lateinit var mAdapter: BaseQuickAdapter<XQuick>
    private val settings: CloudSettings = AppSettings.cloudSettings()

    /**
     * Drag callback. Swipe flags are 0, so onSwiped is never triggered and only reordering by drag
     * happens.
     */
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.Callback() {
        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            val fromPosition = viewHolder.adapterPosition
            val toPosition = target.adapterPosition
            // Adjacent swaps shift the rows in between. Moving 1 to 3 swaps (1,2) then (2,3), so
            // the dragged item lands at 3 and the items that were at 2 and 3 move up one place;
            // moving 3 to 1 swaps (3,2) then (2,1).
            if (fromPosition < toPosition) {
                for (i in fromPosition until toPosition) {
                    Collections.swap(mAdapter.dataList, i, i + 1)
                }
            } else {
                for (i in fromPosition downTo toPosition + 1) {
                    Collections.swap(mAdapter.dataList, i, i - 1)
                }
            }
            // Reports one move matching the swaps. Returning true accepts the move so the drag
            // continues.
            mAdapter.notifyItemMoved(fromPosition, toPosition)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

        override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
            super.onSelectedChanged(viewHolder, actionState)
            // The idle state arrives when a drag ends, so the order is saved once per gesture
            // rather than on every onMove step.
            if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
                viewModel?.saveOrder(mAdapter.dataList)
                showToast("拖拽排序")
            }
        }

        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
            // Drag is allowed in all four directions; the second argument of 0 disables swipe.
            return ItemTouchHelper.Callback.makeMovementFlags(
                    ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT, 0)
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, getString(R.string.title_quick_setting))
        setContentView(R.layout.activity_x_layout)

        title.text = getString(R.string.quick_input_switch_title)
        // Two spaces are appended and the span below covers only the last character. The icon
        // replaces the final space, and the first space keeps it apart from the text.
        val string = SpannableString(getString(R.string.quick_input_summary) + "  ")
        val drawable = ColorResolver.getDrawable(this, R.drawable.ic_remix_gradienter_line)
        if (drawable != null) {
            // The icon is sized to 16 converted by DimenUtils.toPxInt in both dimensions before it
            // is wrapped in the span.
            drawable.setBounds(0, 0, DimenUtils.toPxInt(16f), DimenUtils.toPxInt(16f))
            val centerImageSpan = CenterImageSpan(drawable)

            SpanUtils.span(string, centerImageSpan, string.length - 1, string.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE, "set out link")
        }

        summary.text = string
        flItemRoot.setBackgroundResource(R.drawable.bk_card_fill_round_pref)

        setupSwitch()

        // The initial state is read from the cloud settings held in settings.
        switchWidget.isChecked = settings.isQuickEnabled()

        // The adapter must exist before observers are registered, because the listData observer
        // calls mAdapter.setNewData. load runs last, so results reach registered observers.
        setupRecyclerView()
        observeViewModel()
        viewModel?.load()

    }

    /**
     * Despite its name, this only forwards the message to Analytics.show.
     */
    private fun showToast(msg: String) {
        Analytics.show(msg)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_add, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_info -> openLink("https://docs.app.example/guide/quick.html")
            R.id.shortcut_content -> {
                // When a user who is not pro already has one or more entries, the pro dialog is
                // shown and true is returned early, skipping the title report and super.
                if (!ProManager.instance().isPro && mAdapter.itemCount >= 1) {
                    DialogUtils.show(rvList.context, getString(R.string.pro_title_quick),
                            getString(R.string.pro_summary_quick))
                    return true
                } else {
                    QuickAddDialog.newInstance(null).show(supportFragmentManager, "inputQuickAdd")
                }
            }
            // Built-in entries go through addQuickChecked, which applies the same pro limit and
            // rejects a type already in the list.
            R.id.quick_link_img -> addQuickChecked(XQuick.quickLinkImg())
            R.id.quick_date -> addQuickChecked(XQuick.quickDate())
            R.id.quick_box -> addQuickChecked(XQuick.quickBox())
        }
        // On every path that does not return early, the menu item's title is passed to showToast.
        if (item.title != null) {
            showToast(item.title.toString())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val item = menu.findItem(R.id.quick_box)
        // Recomputed each time the menu is prepared, so the quick_box item follows the current
        // AppServices flag.
        item?.isVisible = AppServices.instance().isQuickEnabled()
        return super.onPrepareOptionsMenu(menu)
    }

    private fun onSwitchChanged(compoundButton: CompoundButton?, isChecked: Boolean) {
        // Writes the flag first, then broadcasts AppSettings.settings() so that receivers get the
        // new value.
        settings.setQuickEnabled(isChecked)
        ActionBroadcaster.update(AppSettings.settings())
    }

    private fun setupSwitch() {
        switchWidget.setOnCheckedChangeListener { buttonView, isChecked ->
            onSwitchChanged(buttonView, isChecked)
        }
    }

    private fun observeViewModel() {
        // Update the list when the data changes
        viewModel?.apply {
            // Entries from the view model are inserted at the top without the duplicate-type
            // check.
            addEvent.observe(this@SettingQuickActivity, Observer {
                addQuick(it, false)
            })
            // Update and remove events reuse the local paths, which also save the order.
            updateEvent.observe(this@SettingQuickActivity, Observer {
                updateQuick(it)
            })
            removeEvent.observe(this@SettingQuickActivity, Observer {
                removeQuick(it)
            })
            listData.observe(this@SettingQuickActivity, Observer { data ->
                val isEmpty = (data == null || data.isEmpty())
                // On null or empty data the empty view is shown and the adapter drops its previous
                // rows.
                if (isEmpty) {
                    tvEmpty.visibility = View.VISIBLE
                    rvList.visibility = View.GONE
                    mAdapter.setNewData(emptyList())
                    return@Observer
                }
                if (data.isEmpty()) {
                    tvEmpty.visibility = View.VISIBLE
                    rvList.visibility = View.GONE
                } else {
                    tvEmpty.visibility = View.GONE
                    rvList.visibility = View.VISIBLE
                }
                mAdapter.setNewData(data)
            })
        }
    }

    private fun setupRecyclerView() {
        // Each row shows the title in parentheses and the content below it.
        mAdapter = object : BaseQuickAdapter<XQuick>(this, R.layout.item_quick_manage) {
            override fun convert(helper: BaseViewHolder?, item: XQuick?, position: Int) {
                helper?.setText(R.id.tvTitle, "(" + item?.title + ")")
                helper?.setText(R.id.tvContent, item?.content)
                // Pressing the menu handle starts dragging the row
                helper?.setOnTouchListener(R.id.ivMenu, View.OnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        startDragHolder(helper)
                    }
                    false
                })
                // Normal entries show an edit icon that opens QuickAddDialog with the entry. Other
                // entries show a trash icon and are removed directly.
                helper?.setImageResource(R.id.ivEdit, if (item?.isNormal() == true) R.drawable.ic_edit_outline else R.drawable.ic_trash_outline)
                helper?.setOnClickListener(R.id.ivEdit, View.OnClickListener {
                    if (item?.isNormal() == true) {
                        QuickAddDialog.newInstance(item).show(supportFragmentManager, "inputQuickAdd")
                    } else if (item != null) {
                        removeQuick(item)
                    }
                })
            }
        }
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = RecyclerView.VERTICAL
        rvList.layoutManager = layoutManager

        rvList.adapter = mAdapter
        itemTouchHelper.attachToRecyclerView(rvList)
    }

    private fun updateQuick(it: XQuick) {
        // The whole list is saved after the adapter update, so the stored order matches what is
        // shown.
        mAdapter.update(it)
        viewModel?.saveOrder(mAdapter.dataList)
    }

    private fun addQuickChecked(quick: XQuick) {
        // Same limit as the shortcut_content menu path: once one entry exists, users who are not
        // pro get the pro dialog and nothing is added.
        if (!ProManager.instance().isPro && mAdapter.itemCount >= 1) {
            DialogUtils.show(rvList.context, getString(R.string.pro_title_quick),
                    getString(R.string.pro_summary_quick))
        } else {
            addQuick(quick, true)
        }
    }

    private fun startDragHolder(helper: BaseViewHolder) {
        itemTouchHelper.startDrag(helper)
    }

    /**
     * With checkType true, a linear scan looks for an entry of the same type. A match shows a
     * toast and returns with no change; otherwise the entry is appended at the end. With checkType
     * false, the entry is inserted at position 0 unchecked.
     */
    private fun addQuick(quick: XQuick, checkType: Boolean) {
        if (checkType) {
            var oldQuick: XQuick? = null
            for (sQuick in mAdapter.dataList) {
                if (quick.type == sQuick.type) {
                    oldQuick = sQuick
                    break
                }
            }
            if (oldQuick != null) {
                ToastUtils.show(quick.title + " 已存在")
                return
            }
        }
        if (checkType) mAdapter.addItem(quick) else mAdapter.insertItem(quick, 0)
        // After any addition the list holds at least one item, so the list is shown and the empty
        // view hidden without checking the count.
        viewModel?.saveOrder(mAdapter.dataList)
        tvEmpty.visibility = View.GONE
        rvList.visibility = View.VISIBLE
    }

    private fun removeQuick(removeQuick: XQuick) {
        // After removal, the visibility of the list and the empty view is recomputed from the
        // adapter's emptiness, and the remaining order is saved.
        mAdapter.removeItem(removeQuick)
        viewModel?.saveOrder(mAdapter.dataList)
        if (mAdapter.isEmpty) {
            tvEmpty.visibility = View.VISIBLE
            rvList.visibility = View.GONE
        } else {
            tvEmpty.visibility = View.GONE
            rvList.visibility = View.VISIBLE
        }
    }

    companion object {
        /**
         * Starts the screen with a plain intent carrying no extras.
         */
        fun launch(context: Context) {
            context.startActivity(Intent(context, SettingQuickActivity::class.java))
        }

        /**
         * Give other code in the same module access to the private drag and showToast methods.
         */
        internal fun callStartDrag(activity: SettingQuickActivity, holder: BaseViewHolder) = activity.startDragHolder(holder)

        internal fun callShowToast(activity: SettingQuickActivity, msg: String) = activity.showToast(msg)
    }
}
