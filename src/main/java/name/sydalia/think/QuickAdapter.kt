/*
 * Shows a list through a single delegate that both creates and binds every row, so all rows share
 * one view type. setItems replaces the whole list and redraws everything. The click listener is
 * read when a tap happens, so it may be set after rows are bound.
 */
package name.sydalia.think

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.entity.XBlock

/** A list of note cards drawn by its delegate; a tap on a card goes to the item click listener. */
class QuickAdapter<T>(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val items = mutableListOf<T>()
    private var delegate: DelegateContent? = null
    private var listener: OnItemClickListener? = null

    fun addDelegate(delegate: DelegateContent) {
        this.delegate = delegate
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): Any? = items.getOrNull(position)

    override fun getItemCount() = items.size

    /**
     * The delegate must be added before the list is first laid out, since rows are created only
     * through it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = delegate!!.onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        delegate!!.onBindViewHolder(holder, items[position] as XBlock)
        // The position is read at tap time through bindingAdapterPosition, so it stays right after
        // rows move. It can be RecyclerView.NO_POSITION while a row is being removed.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, holder, holder.bindingAdapterPosition) }
    }
}
