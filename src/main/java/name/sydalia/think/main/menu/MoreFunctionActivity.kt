/*
 * Shows a screen listing extra functions and routes each tapped row by its FuncType. onCreate sets
 * the layout, then setupList builds the adapter and click handler, and loadFuncs fills funcs and
 * hands it to the adapter. Taps open the data summary or operator log screens, or signal ActionHub
 * or the main view model. The trash, data and merge branches then close this screen.
 */
package name.sydalia.think.main.menu

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.AppServices
import name.sydalia.think.BaseActivity2
import name.sydalia.think.RecyclerItemAdapter
import name.sydalia.think.RecyclerItemHolder
import name.sydalia.think.ActionHub
import name.sydalia.think.ClickMode
import name.sydalia.think.OnItemClickListener
import name.sydalia.think.R
import name.sydalia.think.data.OperatorLogActivity
import name.sydalia.think.data.summary.DataSummaryActivity
import name.sydalia.think.entity.FuncType
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XFunc

class MoreFunctionActivity : BaseActivity2() {
    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MoreFunctionActivity::class.java))
        }
    }

    /**
     * Filled only by loadFuncs, which appends, so a second call would duplicate every row.
     */
    val funcs = mutableListOf<XFunc>()

    /**
     * Adds three entries in display order: merge, data summary, then operator log.
     */
    private fun loadFuncs() {
        funcs.add(XFunc(getString(R.string.menu_merge_pro), R.drawable.icon_layers_outline, getString(R.string.menu_merge_desc), FuncType.merge))
        funcs.add(XFunc(getString(R.string.menu_data_stat), R.drawable.ic_baseline_sort_24, getString(R.string.menu_data_stat_desc), FuncType.data))
        funcs.add(XFunc(getString(R.string.menu_data_op), R.drawable.baseline_access_time_24, getString(R.string.menu_data_op_desc), FuncType.operator))
        mAdapter.setList(funcs)
    }

    private lateinit var mAdapter: RecyclerItemAdapter<XFunc>

    private lateinit var rvList: RecyclerView

    private fun setupList() {
        mAdapter = object: RecyclerItemAdapter<XFunc>(this, R.layout.item_func) {
            // resIcon!! throws NullPointerException when item is null, while title and desc pass
            // through as nullable.
            override fun convert(holder: RecyclerItemHolder?, item: XFunc?, position: Int) {
                holder?.setText(R.id.tvTitle, item?.title)
                holder?.setText(R.id.tvDesc, item?.desc)
                holder?.setImageResource(R.id.ivIcon, item?.resIcon!!)
            }
        }
        rvList.layoutManager = LinearLayoutManager(this).also {
            it.orientation = LinearLayoutManager.VERTICAL
        }
        rvList.adapter = mAdapter
        mAdapter.setOnItemClickListener(object: OnItemClickListener {
            override fun onItemClick(itemView: View?, viewHolder: RecyclerView.ViewHolder?, position: Int) {
                // position indexes the list set in loadFuncs, so that order decides the type; for
                // example, position 1 maps to FuncType.data.
                val type = mAdapter.getItem(position).type
                when(type) {
                    // Opens the trash entry only when ActionHub has a receiver, but closes this
                    // screen either way.
                    FuncType.trash -> {
                        ActionHub.getReceiver()?.let {
                            it.open(AppServices.trashEntry())
                        }
                        finish()
                    }
                    FuncType.data -> {
                        DataSummaryActivity.start(this@MoreFunctionActivity)
                        finish()
                    }
                    // The only handled branch that keeps this screen open, so back returns here.
                    FuncType.operator -> {
                        OperatorLogActivity.startActivity(this@MoreFunctionActivity)
                    }
                    FuncType.merge -> {
                        // Sets openPro before calling with an empty XBlock; both steps are skipped
                        // when mainViewModel is null, yet the screen still finishes.
                        ActionHub.mainViewModel?.openPro?.update(true)
                        ActionHub.mainViewModel?.call(
                            XBlock(),
                            ClickMode.homeAllList)
                        finish()
                    }
                    else -> {}
                }
            }
        })
    }

    /**
     * The layout must be set before findViewById, and setupList must run before loadFuncs, because
     * reading the lateinit mAdapter earlier throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        displayUpButton(true, getString(R.string.menu_more_function))
        setContentView(R.layout.activity_func)
        initTransparentStatusBar()
        rvList = findViewById(R.id.rvList)
        setupList()
        loadFuncs()
    }
}
