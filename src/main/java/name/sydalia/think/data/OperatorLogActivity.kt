/*
 * Shows the change records held by OperatorLogViewModel as a list and lets the user copy an entry,
 * clear the records or close the screen from the cloud-push menu item. onCreate finds the views,
 * builds the adapter, attaches the LiveData observer and only then calls refresh. Each emission
 * replaces the adapter contents, toggles between the list and the empty tip, and sets the toolbar
 * subtitle to the record count.
 */
package name.sydalia.think.data

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.AppSettings
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.ColorResolver
import name.sydalia.think.DateUtils
import name.sydalia.think.EventLogger
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.OnItemClickListener
import name.sydalia.think.OperatorLogViewModel
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.InboxOperator

class OperatorLogActivity : BaseActivity<OperatorLogViewModel>() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: BaseQuickAdapter<InboxOperator>
    private lateinit var tipView: TextView

    companion object {

        fun startActivity(context: Context) {
            context.startActivity(Intent(context, OperatorLogActivity::class.java))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(backEnable = true, titleStr = "变更历史")
        setContentView(R.layout.activity_operator_log)
        // Both views must be bound before setupRecycler and observeLogs, because the adapter setup
        // and the observer write to these lateinit fields.
        recyclerView = findViewById(R.id.rvList)
        tipView = findViewById(R.id.tvTip)
        // Runs before observeLogs because the observer calls adapter.setList on the lateinit
        // adapter.
        setupRecycler()
        observeLogs()
        // viewModel is nullable, so without one nothing is observed or refreshed and the views
        // keep their layout defaults.
        viewModel?.refresh()
    }

    private fun observeLogs() {
        viewModel?.logs()?.observe(this) {
            // An empty list shows the tip and hides the list. Three records, for example, show the
            // list and set the subtitle to "3条变更".
            if (it.isEmpty()) {
                tipView.visibility = View.VISIBLE
                recyclerView.visibility = View.GONE
            } else {
                tipView.visibility = View.GONE
                recyclerView.visibility = View.VISIBLE
            }
            // An empty list is still passed so that rows from an earlier emission are cleared.
            adapter.setList(it)
            setSubtitle("${it.size}条变更")
        }
    }

    private fun setupRecycler() {
        adapter = object :
            BaseQuickAdapter<InboxOperator>(this, R.layout.item_operator_log) {
            @SuppressLint("ClickableViewAccessibility")
            override fun convert(holder: BaseViewHolder?, inboxOperator: InboxOperator?, position: Int) {

                holder?.setText(R.id.tvTitle, inboxOperator?.type?.desc)
                holder?.setText(R.id.tvContent, inboxOperator?.targetContent)
                // A null item or null time is formatted as 0L.
                holder?.setText(R.id.tvDate, DateUtils.formatDate(inboxOperator?.time ?: 0L))
                // The comparison with true treats a null item or null flag as not pushed, giving
                // the orange status.
                if (inboxOperator?.isConsume == true) {
                    holder?.setText(R.id.tvStatus, "已推送")
                    holder?.setTextColor(
                        R.id.tvStatus,
                        ColorResolver.getColor(this@OperatorLogActivity, R.color.main_green)
                    )
                } else {
                    holder?.setText(R.id.tvStatus, "尚未推送")
                    holder?.setTextColor(
                        R.id.tvStatus,
                        ColorResolver.getColor(this@OperatorLogActivity, R.color.orange_fa704a)
                    )
                }
            }
        }
        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        recyclerView.layoutManager = layoutManager

        adapter.setOnItemClickListener(object : OnItemClickListener {
            override fun onItemClick(view: View?, holder: RecyclerView.ViewHolder?, i: Int) {
                // The item is looked up by adapter position, and its targetContent, which may be
                // null, is handed to KeyboardUtils.copyText.
                val item = adapter.getItem(i)
                KeyboardUtils.copyText(this@OperatorLogActivity, item?.targetContent)
            }

        })
        recyclerView.adapter = adapter
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_operator_log, menu)
        // The title is replaced at runtime, whatever the menu resource declares.
        menu.findItem(R.id.action_finish).setTitle("推送到云端")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Tracks the event and asks the view model to clear, then falls through to the base
            // handler.
            R.id.action_clear -> {
                Analytics.track("清空变更云端")
                viewModel?.clearLogs()
            }

            R.id.action_finish -> {
                // Without cloud configuration it shows a toast and returns false before any
                // logging or tracking. Otherwise it logs, tracks and closes the screen with
                // finish().
                if (!AppSettings.get().cloudConfig().isCloudEnabled()) {
                    ToastUtils.show("请先配置个人云盘")
                    return false
                }
                EventLogger.log("变更记录页面手动推送")
                Analytics.track("推送到云端")
                finish()
            }
        }
        // Every handled branch except the early false still returns the base class's result.
        return super.onOptionsItemSelected(item)
    }
}
