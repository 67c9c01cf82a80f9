/*
 * Shows note templates in a RecyclerView and passes taps back through the three callbacks.
 * setItems replaces the whole list, move reorders it while a drag goes on, and getItems hands back
 * the reordered list for saving. Templates with ids under 1000 are built in: they can still be
 * edited, but they show neither delete nor a drag handle.
 */
package name.sydalia.think

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.entity.NoteTemplate

/** The template rows: tap to edit; the user's templates also have delete and a drag handle. */
class TemplateAdapter(
    private val onEdit: (NoteTemplate) -> Unit,
    private val onDelete: (NoteTemplate) -> Unit,
    private val onStartDrag: (RecyclerView.ViewHolder) -> Unit
) : RecyclerView.Adapter<TemplateAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvName)
        val content: TextView = view.findViewById(R.id.tvContent)
        val delete: View = view.findViewById(R.id.tvDelete)
        val drag: View = view.findViewById(R.id.tvDrag)
    }

    /**
     * setItems copies the given list into this one, and move changes only this one.
     */
    private val items = mutableListOf<NoteTemplate>()

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(list: List<NoteTemplate>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list, so it reflects every move made since.
     */
    fun getItems(): List<NoteTemplate> = items

    fun move(from: Int, to: Int) {
        // Removing first shifts the later items, so to is an index in the list after removal. For
        // example, moving 0 to 2 in [a, b, c] gives [b, c, a].
        items.add(to, items.removeAt(from))
        notifyItemMoved(from, to)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_template, parent, false))

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: Holder, position: Int) {
        val template = items[position]
        val builtIn = template.id < 1000
        holder.name.text = template.name
        holder.content.text = template.content
        holder.itemView.setOnClickListener { onEdit(template) }
        holder.delete.visibility = if (builtIn) View.GONE else View.VISIBLE
        holder.delete.setOnClickListener { onDelete(template) }
        // The handle follows the delete button, so only user templates can be dragged.
        holder.drag.visibility = holder.delete.visibility
        // The drag starts as soon as the handle is touched. Returning false leaves the touch
        // unconsumed.
        holder.drag.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) onStartDrag(holder)
            false
        }
    }
}
