/*
 * Runs a tag picker screen that gathers tags as removable chips and hands the chosen list back
 * through a shared channel. The chip row is the only record of the selection, since each chip
 * keeps its XTag in view.tag and the selection helpers rebuild the list from those chips. Tag
 * lists from the view model are marked against the chip ids, flattened by TagFlattener and shown
 * in the adapter, while every change to the chips is reported back through updateSelectedTags. On
 * confirm, or right after a new tag is created, the list is sent to the channel matching the
 * caller's "fromWay" extra and the screen closes.
 */
package name.sydalia.think.main.input.tag

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import kotlinx.coroutines.launch
import name.sydalia.think.ActionHub
import name.sydalia.think.BaseActivity
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.TagTreeAdapter
import name.sydalia.think.TagFlattener
import name.sydalia.think.ThinkApp
import name.sydalia.think.ToastUtils
import name.sydalia.think.ViewVisibility
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XTag
import name.sydalia.think.TagSelectViewModel

class TagSelectActivity : BaseActivity<TagSelectViewModel>() {

    companion object {
        private const val LOG_TAG = "TagSelect"
        private const val FROM_MENU_SELECT_TAG = "FROM_MENU_SELECT_TAG"
        private const val FROM_SELECT_TAG_PATCH = "FROM_SELECT_TAG_PATCH"
        private const val FROM_SELECT_TAG_PATCH_SEARCH = "FROM_SELECT_TAG_PATCH_SEARCH"

        /**
         * 选择标签用于后续导出
         */
        private const val FROM_SELECT_TAG_EXPORT = "FROM_SELECT_TAG_EXPORT"
        /**
         * 选择标签用于后续卡片筛选
         */
        private const val FROM_SELECT_TAG_FILTER = "FROM_SELECT_TAG_FILTER"
        private const val FROM_DAILY_REVIEW_TAG_SCOPE = "FROM_DAILY_REVIEW_TAG_SCOPE"

        /**
         * Only the tag ids travel, copied into an ArrayList under the "entity" extra, and the
         * source constant goes under "fromWay"; deliverSelectedTags later reads "fromWay" to pick
         * the destination channel.
         */
        fun start(context: Context, selectTags: List<XTag>, from: String) {
            val intent = Intent(context, TagSelectActivity::class.java)
            val tagIds = ArrayList(selectTags.map { it.tagId })
            intent.putExtra("entity", tagIds)
            intent.putExtra("fromWay", from)
            context.startActivity(intent)
        }

        /**
         * These getters give callers access to the private source constants so they can pass one
         * to start.
         */
        val fromMenuSelectTag: String
            get() = FROM_MENU_SELECT_TAG
        val fromSelectTagPatch: String
            get() = FROM_SELECT_TAG_PATCH
        val fromSelectTagPatchSearch: String
            get() = FROM_SELECT_TAG_PATCH_SEARCH
        val fromSelectTagExport: String
            get() = FROM_SELECT_TAG_EXPORT
        val fromSelectTagFilter: String
            get() = FROM_SELECT_TAG_FILTER
        val fromDailyReviewTagScope: String
            get() = FROM_DAILY_REVIEW_TAG_SCOPE

        /** The review rule's tag scope: the picked tags go to the review's model. */
        fun defaultSource(): String = FROM_DAILY_REVIEW_TAG_SCOPE
    }

    private lateinit var rvTagList: RecyclerView
    private lateinit var etTagInput: EditText
    private lateinit var tvNewTag: TextView
    /**
     * Holds one chip per selected tag, with the XTag stored in view.tag. addSelectedTagView,
     * removeSelectedTagView, markSelectedTags and getSelectedTags all read the selection from
     * here.
     */
    private lateinit var flexboxLayout: FlexboxLayout

    private lateinit var mAdapter: TagTreeAdapter
    private lateinit var mFlattener: TagFlattener
    /**
     * Assigned in onCreateOptionsMenu; updateConfirmEnabled reads it.
     */
    private lateinit var mMenu: Menu

    private lateinit var llNewTag: View
    private lateinit var llContent: View
    private lateinit var tvLoading: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(true, getString(R.string.title_select_tag))
        setContentView(R.layout.activity_tag_select)

        rvTagList = findViewById(R.id.rvList)
        flexboxLayout = findViewById(R.id.flexboxLayout)
        etTagInput = findViewById(R.id.etTagInput)
        llContent = findViewById(R.id.llContent)
        tvLoading = findViewById(R.id.tvLoading)
        tvNewTag = findViewById(R.id.tvNewTag)
        llNewTag = findViewById(R.id.llNewTag)

        // Listeners, adapter and observers are set up before handleIntent, so the first
        // selectedTags emission finds the views and flattener ready. The loading view stays up
        // until that emission calls showLoading(false).
        setupListeners()
        setupTagList()
        observeViewModel()
        showLoading(true)
        viewModel?.handleIntent(intent)
    }

    private fun setupListeners() {
        //点击新建，创建新标签并选中
        llNewTag.setOnClickListener { v: View ->
            val newName = tvNewTag.text.toString().replace("#", "")
            // tvNewTag shows "#" plus the query, so "#" is stripped first. For example "#book"
            // becomes "book", while "my book" is rejected because it has a space.
            if (newName.contains(" ")) {
                //只支持新建一个标签，不支持这样子 “我 你”
                ToastUtils.show(R.string.toast_tag_invalid)
            } else {
                lifecycleScope.launch {
                    try {
                        // If the name is already taken, NameUniqueException only shows a toast and
                        // the screen stays open.
                        val tagId = XTag.insertRootTagWithCheckError(newName)
                        //添加新标签
                        val tags = getSelectedTags()
                        // The new tag is fetched by id, marked selected and put at the front of
                        // the current chip tags. The list is delivered at once, skipping confirm
                        // and never adding a chip for it.
                        val tag = XTag.findTagById(tagId)
                        tag.isSelect = true
                        tags.add(0, tag)
                        deliverSelectedTags(tags)
                    } catch (e: XTag.TagTrashException) {
                        //该标签名已存在回收站中
                        ToastUtils.show(R.string.toast_tag_exist_in_trash)
                        // A name found in the trash closes the screen without delivering anything.
                        finish()
                    } catch (unique: XTag.NameUniqueException) {
                        ToastUtils.show(R.string.toast_tag_exist)
                    }
                }
            }
        }
        //用户点击键盘的搜索按钮后，如果过滤后只剩下一条记录，则选中该记录
        etTagInput.setOnEditorActionListener { v: TextView?, actionId: Int, event: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH
                || actionId == EditorInfo.IME_ACTION_DONE
            ) {
                // With exactly one row left, the keyboard action selects it; for example the query
                // "bo" leaving only "book". If that tag already has a chip, addSelectedTagView
                // shows a toast and adds nothing.
                if (mAdapter.itemCount == 1) {
                    val selectTag = mAdapter.getItem(0).tag
                    selectTag.isSelect = true
                    addSelectedTagView(this@TagSelectActivity, selectTag)
                    mAdapter.notifyItemChanged(0)
                    // Clearing the input fires afterTextChanged, which starts a new search with an
                    // empty query.
                    etTagInput.setText("")
                    // 同步已选标签
                    viewModel?.updateSelectedTags(getSelectedTags())
                    return@setOnEditorActionListener true
                } else if (mAdapter.itemCount == 0 && etTagInput.text.isNotEmpty()) {
                    // With no rows and some text, this reuses the new-tag click path, which takes
                    // the name from tvNewTag and not from the input.
                    llNewTag.performClick()
                    etTagInput.setText("")
                    return@setOnEditorActionListener true
                }
            }
            false
        }
        //搜索栏输入改变时过滤结果
        etTagInput.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Every edit searches the current workspace, and the results come back through
                // searchResult.
                viewModel?.search(ThinkApp.currentWorkspaceId, s.toString())
            }
        })
    }

    private fun setupTagList() {
        rvTagList.layoutManager = LinearLayoutManager(this)
        mFlattener = TagFlattener()
        // 初始化 RecyclerView 适配器
        mAdapter = TagTreeAdapter(
            2,
            { tag, position ->
                // 点击处理
                tag.isSelect = !tag.isSelect
                // The row is redrawn with its new state, the chip is added or removed to match,
                // and then the view model gets the full chip list.
                mAdapter.notifyItemChanged(position)
                if (tag.isSelect) {
                    addSelectedTagView(this@TagSelectActivity, tag)
                } else {
                    removeSelectedTagView(tag)
                }
                viewModel?.updateSelectedTags(getSelectedTags())
            },
            NoOpTagPairConsumer,
            { tagId ->
                mAdapter.submitList(mFlattener.childrenOf(tagId))
            },
            NoOpTagConsumer
        )
        rvTagList.adapter = mAdapter
    }

    private fun observeViewModel() {
        viewModel?.apply {
            // 监听搜索结果
            searchResult.observe(this@TagSelectActivity) { result ->
                Logger.tagged("TagSelect").debug("搜索结果变更 size=${result.size} canAddNew=${viewModel?.canAddNew}")
                // 标记选中状态 + 全量刷新
                markSelectedTags(result)
                // Marking has to run before setTags and flatten, so the flattened rows carry the
                // chip selection.
                mFlattener.setTags(result)
                mAdapter.submitList(mFlattener.flatten())
                // The create row is shown only when nothing matches and the view model allows new
                // tags.
                if (result.isEmpty() && canAddNew){
                    ViewVisibility.setVisible(llNewTag, true)
                    tvNewTag.setText("#"+etTagInput.text.toString().replace("#",""))
                }else {
                    ViewVisibility.setVisible(llNewTag, false)
                }
            }

            // 监听可添加状态
            canAddNewState.observe(this@TagSelectActivity) { canAddNew ->
                updateConfirmEnabled(canAddNew)
            }

            // 监听选中标签
            selectedTags.observe(this@TagSelectActivity) { tags ->
                // The tags the caller passed in arrive marked: they become chips first, so the
                // marking below keeps them.
                tags.flatMap { listOf(it) + it.subCard.orEmpty() }.filter { it.isSelect }
                    .forEach { addSelectedTagView(this@TagSelectActivity, it) }
                // The chips above are added before marking. Marking uses chip ids, so without them
                // the incoming selected flags would be reset to false.
                markSelectedTags(tags)
                mFlattener.setTags(tags)
                mAdapter.submitList(mFlattener.flatten())
                ViewVisibility.setVisible(llNewTag, false)
                // The update is posted to the RecyclerView, so it runs later on the main thread,
                // after this observer has finished.
                rvTagList.post {
                    // 同步选中状态
                    viewModel?.updateSelectedTags(getSelectedTags())
                }

                // 切换显示状态
                showLoading(false)
            }
        }
    }

    private fun showLoading(isLoading: Boolean){
        ViewVisibility.setVisible(llContent, !isLoading)
        ViewVisibility.setVisible(tvLoading, isLoading)
    }

    /**
     * Duplicates are found by tagId and not by object, so a different XTag instance with the same
     * id is still rejected.
     */
    private fun addSelectedTagView(context: Context, tag: XTag) {
        // 检查是否已经存在
        for (i in 0 until flexboxLayout.childCount) {
            val view = flexboxLayout.getChildAt(i)
            val existingTag = view.tag as? XTag
            if (existingTag?.tagId == tag.tagId) {
                // 标签已存在，不重复添加
                ToastUtils.show(R.string.toast_tag_already_selected)
                return
            }
        }

        // 创建新的标签项视图
        val itemView =
            LayoutInflater.from(context).inflate(R.layout.item_tag_selected, flexboxLayout, false)
        // The delete handler below clears the flag on the matching row of the current flattened
        // list and redraws the whole list.
        itemView.findViewById<TextView>(R.id.tvTagName).text = tag.getTagString(false, false)
        itemView.findViewById<View>(R.id.ivDelete)
            .setOnClickListener { v: View ->
                //取消选中该标签
                removeSelectedTagView(tag)
                //列表更新
                val item = mAdapter.currentList.find { it.tag.tagId == tag.tagId }
                item?.also {
                    it.tag.isSelect = false
                }
                mAdapter.notifyDataSetChanged()
            }

        // 添加到 FlexboxLayout
        flexboxLayout.addView(itemView)
        // view.tag is the link that every chip lookup depends on.
        itemView.tag = tag
    }

    /**
     * Only the first chip with a matching id is removed. addSelectedTagView never adds a second
     * chip with the same id, so this is enough.
     */
    private fun removeSelectedTagView(tag: XTag) {
        for (i in 0 until flexboxLayout.childCount) {
            val view = flexboxLayout.getChildAt(i)
            val existingTag = view.tag as? XTag
            if (existingTag?.tagId == tag.tagId) {
                flexboxLayout.removeView(view)
                break
            }
        }
    }

    /**
     * A null list ends the recursion for tags with no subCard.
     */
    private fun markSelectedTags(list: List<XTag>?) {
        if (list == null) {
            return
        }
        // For example, chips with ids 3 and 7 mark only those tags as selected, at any depth, and
        // clear the flag on every other tag in the list.
        val selectTagIds: MutableSet<Any?> = HashSet()
        for (i in 0 until flexboxLayout.childCount) {
            val view = flexboxLayout.getChildAt(i)
            val tag = view.tag as? XTag
            tag?.let {
                selectTagIds.add(it.tagId)
            }
        }
        list.forEach {
            //是否选中 对每个分类列表一视同仁
            it.isSelect = selectTagIds.contains(it.tagId)
            // 递归处理子标签选中状态
            markSelectedTags(it.subCard)
        }
    }

    /**
     * The list follows the chip order, so new chips come last unless a caller inserts in front, as
     * the new-tag path does.
     */
    private fun getSelectedTags(): MutableList<XTag> {
        val tags: MutableList<XTag> = ArrayList()
        for (i in 0 until flexboxLayout.childCount) {
            val view = flexboxLayout.getChildAt(i)
            val tag = view.tag as? XTag
            tag?.let { tags.add(it) }
        }
        return tags
    }

    private fun updateConfirmEnabled(enabled: Boolean){
        Logger.tagged(LOG_TAG).debug("确定键状态变更 enable=$enabled")
        mMenu.findItem(R.id.action_confirm)
            .isEnabled = enabled
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        this.mMenu = menu
        menuInflater.inflate(R.menu.menu_confirm, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_confirm) {
            onConfirmSelected()
        }
        // After confirm, the result from super is still returned, so the default handling still
        // runs.
        return super.onOptionsItemSelected(item)
    }

    private fun onConfirmSelected() {
        val selectTags = getSelectedTags()
        val fromWay = intent.getStringExtra("fromWay") ?: ""
        //未选中标签时，只有导出或筛选允许直接确定
        if (selectTags.isNotEmpty() || isExportOrFilterWay(fromWay)) {
            deliverSelectedTags(selectTags)
        } else {
            ToastUtils.show(R.string.toast_no_tag_selected)
        }
    }

    //导出或者筛选卡片时允许不选标签
    private fun isExportOrFilterWay(fromWay: String): Boolean {
        return fromWay == FROM_SELECT_TAG_EXPORT || fromWay == FROM_SELECT_TAG_FILTER
    }

    private fun deliverSelectedTags(selectTags: MutableList<XTag>) {
        val fromWay = intent.getStringExtra("fromWay") ?: ""

        // FROM_MENU_SELECT_TAG, FROM_SELECT_TAG_PATCH and a missing extra all fall into the else
        // branch and use patchSelectTagChannel.
        val channel = when (fromWay) {
            FROM_SELECT_TAG_PATCH_SEARCH -> ActionHub.searchViewModel?.selectTagChannel
            FROM_SELECT_TAG_EXPORT -> ActionHub.patchEvents?.selectTagChannel
            FROM_SELECT_TAG_FILTER -> ActionHub.mainViewModel?.filterSelectTagChannel
            FROM_DAILY_REVIEW_TAG_SCOPE -> ActionHub.reviewViewModel?.selectTagChannel
            else -> ActionHub.mainViewModel?.patchSelectTagChannel
        }
        // If the chosen ActionHub holder is null, nothing is sent, but the screen still closes.
        channel?.send(Wrap.ActionSelectTag(fromWay, selectTags))
        finish()
    }
}
