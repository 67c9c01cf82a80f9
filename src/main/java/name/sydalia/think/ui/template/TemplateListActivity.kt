/*
 * Shows the note templates in a reorderable list, reloading them from TemplateRepository on every
 * resume. Adapter callbacks send edits to TemplateEditActivity, send deletes through a
 * confirmation dialog, and pass drag handles to the ItemTouchHelper. Rows move in the adapter
 * while dragging, and the order of templates with id 1000 or above is saved once the drag ends.
 */
package name.sydalia.think.ui.template

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.BaseActivity2
import name.sydalia.think.R
import name.sydalia.think.TemplateAdapter
import name.sydalia.think.TemplateRepository
import name.sydalia.think.entity.NoteTemplate

/**
 * 模板管理页
 */
class TemplateListActivity : BaseActivity2() {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TemplateListActivity::class.java))
        }
    }

    private lateinit var recyclerView: RecyclerView
    private lateinit var addTemplateView: TextView
    private lateinit var adapter: TemplateAdapter
    private lateinit var itemTouchHelper: ItemTouchHelper

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(true, "模板管理")
        setContentView(R.layout.activity_template_list)

        recyclerView = findViewById(R.id.rvTemplates)
        addTemplateView = findViewById(R.id.tvAddTemplate)

        // setupAdapter must run before the list is shown. The onStartDrag lambda reads
        // itemTouchHelper only when a drag starts, so that field is set by then.
        setupAdapter()
        setupItemTouchHelper()

        addTemplateView.setOnClickListener { onAddClick(it) }
    }

    override fun onResume() {
        super.onResume()
        // Reloading here picks up changes made in the editor when the user comes back to this
        // screen.
        loadTemplates()
    }

    private fun loadTemplates() {
        adapter.setItems(TemplateRepository.getAll())
    }

    private fun setupAdapter() {
        adapter = TemplateAdapter(
            onEdit = { template ->
                TemplateEditActivity.LAUNCHER.start(this, template.id)
            },
            onDelete = { template ->
                confirmDelete(template)
            },
            onStartDrag = { viewHolder ->
                itemTouchHelper.startDrag(viewHolder)
            }
        )
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
    }

    private fun setupItemTouchHelper() {
        // Only up and down drags are enabled, and the swipe flags are 0, which is why onSwiped
        // does nothing.
        itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0
        ) {
            override fun onMove(
                rv: RecyclerView,
                vh: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                val fromPos = vh.adapterPosition
                val toPos = target.adapterPosition
                val list = adapter.getItems()
                // id < 1000 的模板不可拖动
                if (fromPos >= list.size || toPos >= list.size) return false
                // For example, dragging id 1005 onto a row holding id 3 returns false, so the row
                // stays where it was.
                if (list[fromPos].id < 1000 || list[toPos].id < 1000) return false
                adapter.move(fromPos, toPos)
                return true
            }

            override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {}

            override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
                super.clearView(rv, vh)
                // Runs when the drag gesture finishes, so the order is saved once per drag rather
                // than on every step of onMove.
                saveTemplateOrder()
            }
        })
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    private fun onAddClick(view: View) {
        // The add button opens the editor with 0 in place of an existing template id.
        TemplateEditActivity.LAUNCHER.start(this, 0)
    }

    private fun saveTemplateOrder() {
        val items = adapter.getItems().filter { it.id >= 1000 }
        // Indexes count only the movable templates. For example, ids [2, 1002, 1001] give {1002 to
        // 0, 1001 to 1}.
        val order = items.mapIndexed { index, t -> t.id to index }.toMap()
        TemplateRepository.saveOrder(order)
    }

    private fun confirmDelete(template: NoteTemplate) {
        AlertDialog.Builder(this)
            .setTitle("删除模板")
            .setMessage("确定删除「${template.name}」吗？")
            .setPositiveButton("删除") { _, _ ->
                TemplateRepository.delete(template.id)
                // After a delete, the list is refreshed from the repository rather than by
                // removing the row in the adapter.
                loadTemplates()
                Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show()
            }
            .setNegativeButton("取消", null)
            .show()
    }
}
