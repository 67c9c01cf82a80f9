/*
 * Turns tag trees into list rows and binds them in two adapters. TagFlattener stores one level of
 * a tree whose children hang off subCard, and gives either that level or the direct children of
 * any tag found by depth-first search. TagTreeAdapter shows those rows with tap, long-press and
 * open-children callbacks, plus check boxes in select mode. TagAdapter binds a fixed list whose
 * selection is decided by the caller.
 */
package name.sydalia.think

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.entity.XTag

/** Rows of tags built from a tag tree: the given level, or the sub-tags of one tag. */
class TagFlattener {

    class Row(val tag: XTag)

    private var tags: List<XTag> = emptyList()

    fun setTags(tags: List<XTag>) {
        this.tags = tags
    }

    /**
     * One row per tag of the stored level; sub-tags are not expanded.
     */
    fun flatten(): List<Row> = tags.map { Row(it) }

    /**
     * Returns only the direct children of the tag. An unknown id gives an empty list.
     */
    fun childrenOf(tagId: Long): List<Row> = find(tags, tagId)?.subCard.orEmpty().map { Row(it) }

    /**
     * Searches each tag before its subtree, in list order, and returns the first tag with that id.
     */
    private fun find(list: List<XTag>, tagId: Long): XTag? =
        list.firstNotNullOfOrNull { if (it.tagId == tagId) it else find(it.subCard.orEmpty(), tagId) }
}

/**
 * The tag list: a tap goes to [onClick], a long press to [onLongClick], the arrow of a tag with
 * sub-tags to [onOpen]. In [MODE_SELECT] each row shows whether its tag is picked.
 */
class TagTreeAdapter(
    private val mode: Int,
    private val onClick: (XTag, Int) -> Unit,
    private val onLongClick: (View, XTag) -> Unit,
    private val onOpen: (Long) -> Unit,
    private val onRemove: (XTag) -> Unit
) : ListAdapter<TagFlattener.Row, TagTreeAdapter.Holder>(object : DiffUtil.ItemCallback<TagFlattener.Row>() {
    override fun areItemsTheSame(a: TagFlattener.Row, b: TagFlattener.Row) = a.tag.tagId == b.tag.tagId
    /**
     * Contents are never reported equal, so every row that keeps its id is rebound on each submit,
     * which picks up changed selection flags and child lists.
     */
    override fun areContentsTheSame(a: TagFlattener.Row, b: TagFlattener.Row) = false
}) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val check: CheckBox = view.findViewById(R.id.cbSelect)
        val name: TextView = view.findViewById(R.id.tvName)
        val sub: View = view.findViewById(R.id.tvSub)
    }

    /** The picked tags among the rows. */
    val tagList: List<XTag>
        get() = currentList.map { it.tag }.filter { it.isSelect }

    // Made public so callers can read the row at a position.
    public override fun getItem(position: Int): TagFlattener.Row = super.getItem(position)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val tag = getItem(position).tag
        holder.name.text = tag.getTagString()
        // The check box is only visible in MODE_SELECT, but its checked state is still set in
        // every mode.
        holder.check.visibility = if (mode == MODE_SELECT) View.VISIBLE else View.GONE
        holder.check.isChecked = tag.isSelect
        // The arrow only shows for tags with sub-tags. Listeners are set on every bind because
        // holders are recycled across tags.
        holder.sub.visibility = if (tag.subCard.isNullOrEmpty()) View.GONE else View.VISIBLE
        holder.sub.setOnClickListener { onOpen(tag.tagId) }
        // The position is read at tap time. It is RecyclerView.NO_POSITION if the row is being
        // removed.
        holder.itemView.setOnClickListener { onClick(tag, holder.bindingAdapterPosition) }
        // Returning true consumes the long press, so a normal tap does not follow it.
        holder.itemView.setOnLongClickListener { onLongClick(it, tag); true }
    }

    companion object {
        const val MODE_SELECT = 2
    }
}

/** The rows of tags to pick from: each shows whether [isSelected] holds its tag; a tap goes to [onToggleSelection]. */
class TagAdapter(
    private val tags: List<XTag>,
    private val isSelected: (Long) -> Boolean,
    private val onToggleSelection: (XTag) -> Unit
) : RecyclerView.Adapter<TagTreeAdapter.Holder>() {

    override fun getItemCount() = tags.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        TagTreeAdapter.Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_tag, parent, false))

    override fun onBindViewHolder(holder: TagTreeAdapter.Holder, position: Int) {
        val tag = tags[position]
        holder.name.text = tag.getTagString()
        // The check state comes from the caller's callback on each bind.
        holder.check.isChecked = isSelected(tag.tagId)
        // Sub-tags are never offered here.
        holder.sub.visibility = View.GONE
        // The adapter does not refresh the row after a tap; the check mark only changes when the
        // row is bound again.
        holder.itemView.setOnClickListener { onToggleSelection(tag) }
    }
}
