/*
 * Lists orphan links for the repair screen from a fixed list. A tap hands the OrphanLink to the
 * caller, and selectItem marks a position so its row is drawn activated.
 */
package name.sydalia.think

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** The orphan links, each with the note that holds it; a tap picks one, a relinked one is shown activated. */
class OrphanAdapter(
    private val orphans: List<OrphanLink>,
    private val onClick: (OrphanLink) -> Unit
) : RecyclerView.Adapter<OrphanAdapter.Holder>() {

    class Holder(parent: ViewGroup) : RecyclerView.ViewHolder(
        LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_activated_2, parent, false)
    ) {
        val link: TextView = itemView.findViewById(android.R.id.text1)
        val source: TextView = itemView.findViewById(android.R.id.text2)
    }

    /**
     * Keyed by position in the fixed list. Marks are only ever added, never cleared.
     */
    private val selected = mutableSetOf<Int>()

    fun selectItem(position: Int) {
        selected += position
        notifyItemChanged(position)
    }

    override fun getItemCount() = orphans.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(parent)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val orphan = orphans[position]
        holder.link.text = "[[${orphan.brokenLinkText}]]"
        // Without a title the source is shown as "Card" plus its block id, e.g. "Card42".
        holder.source.text = orphan.sourceTitle?.takeIf { it.isNotBlank() } ?: "Card${orphan.sourceBlockId}"
        holder.itemView.isActivated = position in selected
        // The listener is set on every bind, so a recycled row reports the orphan it shows now.
        holder.itemView.setOnClickListener { onClick(orphan) }
    }
}
