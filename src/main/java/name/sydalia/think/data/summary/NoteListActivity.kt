/*
 * Shows the notes (XBlock items) that fall inside a time range, under a title given by the caller.
 * The companion methods build a ReviewRule, either passed in directly, from an explicit start and
 * end, or from a 24-hour window, and send it as JSON in the Intent. onCreate sets up the toolbar,
 * layout and list, decodes the rule into the view model and then observes its blocks. The observer
 * switches between the list and the empty view and updates the subtitle. Tapping an item, or its
 * detail action, opens NoteDetailActivity.
 */
package name.sydalia.think.data.summary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import name.sydalia.think.ActionHub
import name.sydalia.think.BaseActivity
import name.sydalia.think.ClickMode
import name.sydalia.think.DelegateContent
import name.sydalia.think.JsonHelper
import name.sydalia.think.NoteListViewModel
import name.sydalia.think.OnItemClickListener
import name.sydalia.think.QuickAdapter
import name.sydalia.think.R
import name.sydalia.think.RecordActions
import name.sydalia.think.RecordOperator
import com.google.gson.reflect.TypeToken
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewDuration
import name.sydalia.think.entity.review.ReviewRule

class NoteListActivity : BaseActivity<NoteListViewModel>() {

    /**
     * Supplies the Type that JsonHelper.fromJson needs to rebuild a ReviewRule from the extra.
     */
    private class ReviewRuleToken : TypeToken<ReviewRule>()

    companion object {
        private const val EXTRA_TITLE_KEY = "extra_title"
        private const val EXTRA_RULE_JSON_KEY = "extra_rule_json"

        /**
         * 打开笔记列表
         *
         * @param context 上下文
         * @param title Toolbar 标题
         * @param rule 已构造好的时间范围规则
         */
        fun start(context: Context, title: String, rule: ReviewRule) {
            val intent = Intent(context, NoteListActivity::class.java).apply {
                putExtra(EXTRA_TITLE_KEY, title)
                putExtra(EXTRA_RULE_JSON_KEY, JsonHelper().toJson(rule))
            }
            context.startActivity(intent)
        }

        /**
         * 快捷方法：按日期范围打开笔记列表
         *
         * @param context 上下文
         * @param title Toolbar 标题
         * @param startMs 范围开始时间戳（毫秒）
         * @param endMs 范围结束时间戳（毫秒）
         */
        fun startWithRange(context: Context, title: String, startMs: Long, endMs: Long) {
            val rule = ReviewRule().apply {
                mDuration = ReviewDuration.custom
                startDateTime = startMs
                endDateTime = endMs
            }
            start(context, title, rule)
        }

        /**
         * 快捷方法：打开从 dayMs 起 24 小时内的笔记列表，标题为该日期
         */
        fun startForDay(context: Context, dayMs: Long) {
            // The window runs 24 hours from dayMs and is not a calendar day: dayMs = 0 gives endMs
            // = 86,400,000. If dayMs is not at midnight, the range spans two dates while the title
            // names only the first.
            val endMs = dayMs + 24L * 60 * 60 * 1000
            val title = formatDate(dayMs)
            startWithRange(context, title, dayMs, endMs)
        }

        private fun formatDate(timestamp: Long): String {
            // Formats in the device's default time zone; a timestamp on 5 March gives "3月5日".
            val sdf = SimpleDateFormat("M月d日", Locale.CHINESE)
            return sdf.format(Date(timestamp))
        }
    }

    private val rvList: RecyclerView by lazy { findViewById<RecyclerView>(R.id.rvList) }
    private val tvEmpty: TextView by lazy { findViewById<TextView>(R.id.tvEmpty) }

    private lateinit var mAdapter: QuickAdapter<XBlock>
    private lateinit var delegateContent: DelegateContent
    private lateinit var operator: RecordOperator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 读取 Intent 参数
        val title = intent.getStringExtra(EXTRA_TITLE_KEY) ?: "笔记列表"

        setupToolbar(true, title)

        setContentView(R.layout.activity_note_list)
        // setupList must run after setContentView, because the lazy view lookups need the layout
        // in place. It must also run before the observer below, which uses the lateinit mAdapter.
        setupList()

        // 读取规则
        val ruleJson = intent.getStringExtra(EXTRA_RULE_JSON_KEY)
        // Without a rule extra, setRule is skipped and the view model keeps its own rule state.
        if (ruleJson != null) {
            val rule = JsonHelper().fromJson<ReviewRule>(ruleJson, ReviewRuleToken().type)
            getViewModel().setRule(rule)
        }

        getViewModel().getBlocks().observe(this) { blocks ->
            mAdapter.setItems(blocks)
            // An empty list hides the RecyclerView and shows tvEmpty. Otherwise the subtitle shows
            // the count, so 3 blocks give "共 3 条笔记". The adapter receives the list first in both
            // cases.
            if (blocks.isEmpty()) {
                tvEmpty.visibility = View.VISIBLE
                rvList.visibility = View.GONE
                setSubtitle("暂无笔记")
            } else {
                tvEmpty.visibility = View.GONE
                rvList.visibility = View.VISIBLE
                setSubtitle("共 ${blocks.size} 条笔记")
            }
        }
    }

    private fun setupList() {
        // When ActionHub has no handler, the listener is null and RecordOperator receives null.
        // Otherwise link and tag clicks go to that handler, while detail opens NoteDetailActivity
        // directly and ignores the from and highKey arguments.
        val clickListener = ActionHub.getHandler()?.let { p ->
            object : RecordActions.OnItemViewClickListener(p, ClickMode.search) {
                override fun openDetail(entity: XBlock, view: View, from: Wrap.DetailPageFrom, highKey: String) {
                    NoteDetailActivity.startWithBlock(this@NoteListActivity, entity)
                }

                override fun openLink(context: Context, id: Long, linkTitle: String) {
                    p.handleLinkClick(context, id, linkTitle)
                }

                override fun openTag(id: Long, tagString: String) {
                    p.handleTagClick(id, tagString)
                }
            }
        }
        operator = RecordOperator(this, rvList, clickListener)
        mAdapter = QuickAdapter(this)
        // DelegateContent takes the operator built above, so operator must exist first; it is the
        // only delegate added to the adapter.
        delegateContent = DelegateContent(this, operator, lifecycleScope)
        mAdapter.addDelegate(delegateContent)
        mAdapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(v: View?, holder: RecyclerView.ViewHolder?, position: Int) {
                // Items that are not XBlock are ignored.
                val block = mAdapter.getItem(position) as? XBlock ?: return
                NoteDetailActivity.startWithBlock(this@NoteListActivity, block)
            }
        })
        rvList.layoutManager = LinearLayoutManager(this)
        rvList.adapter = mAdapter
    }
}
