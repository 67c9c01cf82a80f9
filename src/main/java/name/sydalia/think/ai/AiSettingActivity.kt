/*
 * Shows the AI settings screen: a row for the chosen AI service, a row showing whether an AI
 * configuration exists, a row for personal memory text, and a list of AI abilities that can be
 * reordered. The list comes from the view model's abilities LiveData, which observeAbilities
 * pushes into the adapter. Dragging rows rewrites each AiAbility's sortOrder and saves the whole
 * order through AutoTaskQueueHolder. The status rows are read again from the cloud settings
 * repository on every resume and after each change. onCreate must bind the views before
 * setupRecyclerView and observeAbilities, because both depend on lateinit fields.
 */
package name.sydalia.think.ai

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.InputFilter
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import name.sydalia.think.AiAbilityViewModel
import name.sydalia.think.Analytics
import name.sydalia.think.AppHolder
import name.sydalia.think.AutoTaskQueueHolder
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.BoxLimitConfig
import name.sydalia.think.ConfirmDialogBuilder
import name.sydalia.think.DialogBuilder
import name.sydalia.think.DialogView
import name.sydalia.think.DimenUtils
import name.sydalia.think.IAiAbility
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.WidgetUpdater
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.IAiType

class AiSettingActivity : BaseActivity<AiAbilityViewModel>() {

    /**
     * Looked up lazily on first use, so it must not be read before setContentView has run in
     * onCreate.
     */
    private val rvList by lazy {
        findViewById<RecyclerView>(R.id.rvList)
    }

    private lateinit var mAdapter: BaseQuickAdapter<IAiAbility>
    private lateinit var mTouchHelper: ItemTouchHelper
    private lateinit var llAiService: LinearLayout
    private lateinit var tvAIServiceStatus: TextView
    private lateinit var llAiConfig: LinearLayout
    private lateinit var tvAIConfigStatus: TextView
    private lateinit var ivAiServiceArrow: ImageView
    /**
     * Position in aiTypes of the saved AI type; it is -1 when the saved type matches no entry, and
     * currentAiType reads that as 0.
     */
    private var selectedIndex = 0
    private lateinit var llAiPersonalMemory: LinearLayout
    private lateinit var tvAIPersonalMemoryStatus: TextView
    private val aiConfigRepo = AppHolder.cloudSettings()
    /**
     * Read once when the activity is built; the service menu uses positions in this list as its
     * item ids.
     */
    private val aiTypes = BoxLimitConfig.aiTypes()

    private fun setupRecyclerView() {
        mAdapter = object : BaseQuickAdapter<IAiAbility>(this, R.layout.item_ai_ability) {
            @SuppressLint("ClickableViewAccessibility")
            override fun convert(holder: BaseViewHolder?, item: IAiAbility?, i: Int) {
                holder?.setText(R.id.tvTitle, item?.name)

                // Touching the handle starts a drag at once, without waiting for a long press;
                // returning true consumes the event.
                holder?.setOnTouchListener(R.id.ivDrag) { _, event ->
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        startDrag(holder)
                    }
                    true
                }

                holder?.setOnClickListener(R.id.tvTitle) {
                    openAbility(item)
                }

                holder?.setOnClickListener(R.id.ivMenuMore) {
                    val popupMenuHelper = PopupMenu(this@AiSettingActivity, it)
                    popupMenuHelper.menuInflater.inflate(
                        R.menu.menu_ai_ability,
                        popupMenuHelper.menu
                    )
                    // Edit goes to the same editor as a title tap, while delete first asks for
                    // confirmation.
                    popupMenuHelper.setOnMenuItemClickListener { menuItem ->
                        when (menuItem.itemId) {
                            R.id.action_edit -> {
                                openAbility(item)
                            }

                            R.id.action_delete -> {
                                showDeleteConfirm(item!!)
                            }
                        }
                        true
                    }
                    popupMenuHelper.show()
                }
            }
        }
        val layoutManager = LinearLayoutManager(this)
        rvList.layoutManager = layoutManager
        rvList.adapter = mAdapter

        // Rows can only be dragged up or down; the swipe directions are 0, so swiping is disabled.
        mTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN,
            0
        ) {
            override fun onMove(
                recyclerView: RecyclerView,
                source: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // Swaps the two entries inside the LiveData's own list and then renumbers
                // sortOrder from list position. For example, dragging the row at 2 onto 1 swaps
                // them, and the rows get orders 0, 1, 2 and so on, so the saved order matches the
                // screen.
                val from = source.adapterPosition
                val to = target.adapterPosition
                val list = viewModel?.abilities?.value
                // If the view model has no list yet, nothing moves, but the move is still reported
                // as handled.
                list?.let { l ->
                    Collections.swap(l, from, to)
                    mAdapter.notifyItemMoved(from, to)
                    l.forEachIndexed { index, ability ->
                        if (ability is AiAbility) {
                            ability.sortOrder = index
                        }
                    }
                    // The whole list is saved on every step of a drag, not once when the drag
                    // ends.
                    AutoTaskQueueHolder.saveSortOrder(l.map { it as AiAbility })
                }
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            // A long press anywhere on a row also starts a drag, in addition to the handle.
            override fun isLongPressDragEnabled(): Boolean = true
        })
        mTouchHelper.attachToRecyclerView(rvList)
    }

    private fun startDrag(holder: BaseViewHolder) {
        mTouchHelper.startDrag(holder)
    }

    private fun setupClickListeners() {
        llAiConfig.setOnClickListener {
            SettingAIConfigActivity.launch(this)
        }
        llAiPersonalMemory.setOnClickListener {
            showPersonalMemoryDialog()
        }
    }

    private fun observeAbilities() {
        // Each emission replaces the adapter's data; if setList throws, the list is cleared rather
        // than left with stale rows.
        viewModel?.abilities?.observe(this) { list ->
            try {
                mAdapter.setList(list)
            } catch (e: Exception) {
                e.printStackTrace()
                mAdapter.setList(emptyList())
            }
        }
    }

    private fun openAbility(ability: IAiAbility?) {
        // Only AiAbility entries open the editor; null and other IAiAbility kinds are ignored.
        ability ?: return
        when (ability) {
            is AiAbility -> {
                AddAiAbilityActivity.start(this@AiSettingActivity, ability)
            }
            else -> {}
        }
    }

    private fun currentAiType(): IAiType {
        // Turns the -1 "not found" index into the first type; this needs aiTypes to have at least
        // one entry.
        val index = if (selectedIndex < 0) 0 else selectedIndex
        return aiTypes[index]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(true, "AI 设置")
        setContentView(R.layout.activity_ai_layout)

        llAiService = findViewById(R.id.llAiService)
        tvAIServiceStatus = findViewById(R.id.tvAIServiceStatus)
        llAiConfig = findViewById(R.id.llAiConfig)
        tvAIConfigStatus = findViewById(R.id.tvAIConfigStatus)
        ivAiServiceArrow = findViewById(R.id.ivAiServiceArrow)
        llAiPersonalMemory = findViewById(R.id.llAiPersonalMemory)
        tvAIPersonalMemoryStatus = findViewById(R.id.tvAIPersonalMemoryStatus)

        llAiService.setOnClickListener {
            showAiServiceMenu()
        }

        val btnAdd = findViewById<View>(R.id.btnAddAIAbility)
        btnAdd.setOnClickListener {
            AddAiAbilityActivity.start(this, null)
        }

        // These calls come after the views above are bound, since the listeners and adapter use
        // those fields.
        setupClickListeners()
        setupRecyclerView()
        observeAbilities()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_doc, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_guide -> {
                KeyboardUtils.openUrl(this, "https://doc.example/inbox/deepseek.html")
            }
        }
        // Every selected item that has a title is sent to analytics, not only the guide item.
        item.title?.let {
            trackEvent(it.toString())
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() {
        super.onResume()
        // Status rows are refreshed here because the config and type screens change them while
        // this screen is in the background.
        refreshStatusViews()
        // 重新进入界面时刷新一次数据
        viewModel?.refresh()
    }

    private fun refreshStatusViews() {
        // The config row depends only on whether aiConfig() returns non-null, not on what it
        // contains.
        val savedType = aiConfigRepo.selectedAiType()
        val hasConfig = aiConfigRepo.aiConfig() != null
        if (!hasConfig) {
            tvAIConfigStatus.text = "尚未配置"
            DimenUtils.setTextColorRes(tvAIConfigStatus, R.color.bg_danger)
        } else {
            tvAIConfigStatus.text = "已配置"
            DimenUtils.setTextColorRes(tvAIConfigStatus, R.color.colorIcon)
        }
        // 更新索引
        selectedIndex = aiTypes.indexOfFirst { it.getAiType() == savedType }
        // indexOfFirst gives -1 when the saved type is not in aiTypes, and the row then shows the
        // first type's name.
        tvAIServiceStatus.text = currentAiType().getAiName()
        val memoryText = aiConfigRepo.personalMemory()
        // Whitespace-only memory counts as unset, the same as empty.
        if (memoryText.isBlank()) {
            tvAIPersonalMemoryStatus.text = getString(R.string.ai_personal_memory_status_unset)
            DimenUtils.setTextColorRes(tvAIPersonalMemoryStatus, R.color.colorIcon)
        } else {
            tvAIPersonalMemoryStatus.text = getString(R.string.ai_personal_memory_status_set)
            DimenUtils.setTextColorRes(tvAIPersonalMemoryStatus, R.color.colorIcon)
        }
    }

    private fun showDeleteConfirm(ability: IAiAbility) {
        ConfirmDialogBuilder(this)
            .title("删除确认")
            .message("确定要删除\"${ability.name}\"吗？此操作不可恢复。")
            .positive("删除") { _, _ ->
                AutoTaskQueueHolder.delete((ability as AiAbility).id)
                // Removes the row from the adapter for an immediate update, then refresh reloads
                // from the view model; the -1 check skips removal if the item is no longer in the
                // adapter data.
                val position = mAdapter.data.indexOf(ability)
                if (position != -1) {
                    mAdapter.data.remove(ability)
                    mAdapter.notifyItemRemoved(position)
                }
                viewModel?.refresh()
                ToastUtils.show("已删除")
            }
            .negative("取消", null)
            .show()
    }

    private fun showPersonalMemoryDialog() {
        // The dialog is filled with the current memory, capped at 1000 characters, and cannot be
        // dismissed by tapping outside; the neutral button only empties the input.
        DialogBuilder.Builder(this)
            .setTitle(R.string.ai_personal_memory_title)
            .setTip(R.string.ai_personal_memory_dialog_tip)
            .setHint(getString(R.string.ai_personal_memory_dialog_hint))
            .input(aiConfigRepo.personalMemory())
            .setPositiveButton(R.string.action_confirm)
            .enableCounter()
            .setMinLines(8)
            .setFilters(arrayOf(InputFilter.LengthFilter(1000)))
            .setMultiLine(true)
            .setCancelable(false)
            .setInputCallback(object : DialogBuilder.InputCallback {
                override fun onInput(input: String, view: DialogView, dialog: MaterialDialog) {
                    // Input is trimmed before saving, so whitespace-only text is stored blank and
                    // then shows as unset.
                    aiConfigRepo.setPersonalMemory(input.trim())
                    dialog.dismiss()
                    refreshStatusViews()
                    ToastUtils.show(getString(R.string.toast_saved))
                }
            })
            .setNeutralButton(getString(R.string.action_clear), ClearInputListener())
            .show()
    }

    private fun showAiServiceMenu() {
        val popup = PopupMenu(this, ivAiServiceArrow)
        // Each item's id and order equal its index in aiTypes, so the click handler can map the id
        // straight back to a type.
        aiTypes.forEachIndexed { index, type ->
            popup.menu.add(0, index, index, type.getAiName())
        }
        popup.setOnMenuItemClickListener { menuItem ->
            val index = menuItem.itemId
            tvAIServiceStatus.text = aiTypes[index].getAiName()
            // Saves the type, then refreshStatusViews recomputes selectedIndex from the saved
            // value; widgets are updated only when a configuration exists.
            aiConfigRepo.setAiType(aiTypes[index])
            refreshStatusViews()
            if (aiConfigRepo.aiConfig() != null) {
                WidgetUpdater.update(this)
            }
            true
        }
        popup.show()
    }

    private fun trackEvent(message: String) {
        Analytics.track(message)
    }

    companion object Launcher {
        /**
         * Opens this screen from any Context; it passes no extras.
         */
        fun start(context: Context) {
            val intent = Intent(context, AiSettingActivity::class.java)
            context.startActivity(intent)
        }
    }


}
