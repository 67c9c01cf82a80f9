/*
 * Shows the duplicate groups as one flat list of header and note items, with view type 0 for
 * headers and 1 for notes. The caller owns the list. A trash tap only calls onDelete with the
 * note, so the caller must remove the note from the list and notify the adapter.
 */
package name.sydalia.think

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.entity.XBlock

/** The groups of notes with the same content: a header for each group, then its notes, each with a trash button. */
class DuplicateNoteAdapter(
    private val items: MutableList<Item>,
    private val onDelete: (XBlock) -> Unit
) : RecyclerView.Adapter<DuplicateNoteAdapter.Holder>() {

    sealed class Item {
        /** The [index]th group (from 1), of [count] notes with the content [key]. */
        class Header(val index: Int, val count: Int, val key: String) : Item()

        class Note(val block: XBlock, val key: String) : Item()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = items.size

    /**
     * onCreateViewHolder picks the layout from this type, so both must agree on 0 and 1.
     */
    override fun getItemViewType(position: Int) = if (items[position] is Item.Header) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        LayoutInflater.from(parent.context)
            .inflate(if (viewType == 0) R.layout.item_duplicate_header else R.layout.item_duplicate_note, parent, false)
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.itemView
        // The header layout's root must be a TextView, because it is cast directly.
        when (val item = items[position]) {
            is Item.Header -> (view as TextView).text = view.context.getString(R.string.duplicate_group, item.index, item.count)
            is Item.Note -> {
                // A note without a published date shows an empty time.
                view.findViewById<TextView>(R.id.tvTime).text = item.block.published?.let { DateUtils.formatTime(it) }
                view.findViewById<TextView>(R.id.tvContent).text = item.block.content
                view.findViewById<View>(R.id.tvDelete).setOnClickListener { onDelete(item.block) }
            }
        }
    }
}
