/*
 * Shows a MutableList in a RecyclerView, where every row inflates the same layout and is filled by
 * a subclass's bindItem or convert. All the list-changing methods change dataList in place and
 * then send the matching notify call, so the view stays in step with the list. Row taps are wired
 * once per holder when it is created and go to the one OnItemClickListener.
 */
package name.sydalia.think

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/**
 * A list adapter whose rows are one layout, bound item by item in [bindItem] (or, in the screens
 * that name it so, [convert]).
 */
abstract class BaseQuickAdapter<T>(
    protected val context: Context,
    @LayoutRes private val layoutId: Int,
    val dataList: MutableList<T> = mutableListOf()
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * By default this forwards to convert, so a subclass overrides one of the two; if it overrides
     * neither, rows stay as the layout inflated them.
     */
    open fun bindItem(holder: BaseViewHolder, item: T, position: Int) = convert(holder, item, position)

    open fun convert(helper: BaseViewHolder?, item: T?, position: Int) {}

    private var itemClickListener: OnItemClickListener? = null

    /** [listener] hears a tap on a row. */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        itemClickListener = listener
    }

    fun getItem(position: Int): T = dataList[position]

    /**
     * The click listener is set once per holder. It reads bindingAdapterPosition at tap time, so
     * the position stays right after inserts and removes; it can be NO_POSITION (-1) while the row
     * is being removed.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false)).also { holder ->
            holder.itemView.setOnClickListener { v -> itemClickListener?.onItemClick(v, holder, holder.bindingAdapterPosition) }
        }

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = bindItem(holder, dataList[position], position)

    override fun getItemCount() = dataList.size

    val data: MutableList<T>
        get() = dataList

    /** Shows a copy of [list]. */
    @SuppressLint("NotifyDataSetChanged")
    fun setList(list: List<T>) {
        // Copies first because list may be dataList itself, as in setList(data): clearing before
        // copying would leave the adapter empty.
        val items = list.toList()
        dataList.clear()
        dataList.addAll(items)
        notifyDataSetChanged()
    }
    val isEmpty: Boolean
        get() = dataList.isEmpty()

    @SuppressLint("NotifyDataSetChanged")
    fun setNewData(list: List<T>) {
        dataList.clear()
        dataList.addAll(list)
        notifyDataSetChanged()
    }

    fun updateData(list: List<T>) = setNewData(list)

    /** Replaces the row equal to [item] with it. */
    fun update(item: T) {
        // indexOf uses equals, so the first equal row gets the new instance; a row with no equal
        // item changes nothing.
        val index = dataList.indexOf(item)
        if (index < 0) return
        dataList[index] = item
        notifyItemChanged(index)
    }

    /**
     * Appends at the end, since index size is one past the last row.
     */
    fun addItem(item: T) = insertItem(item, dataList.size)

    /**
     * index must lie in 0..size, or add throws IndexOutOfBoundsException.
     */
    fun insertItem(item: T, index: Int) {
        dataList.add(index, item)
        notifyItemInserted(index)
    }

    /**
     * Removes only the first row equal to item and does nothing when none is found.
     */
    fun removeItem(item: T) {
        val index = dataList.indexOf(item)
        if (index < 0) return
        dataList.removeAt(index)
        notifyItemRemoved(index)
    }
}

/** The adapter and its holder under the names the "more functions" list uses. */
typealias RecyclerItemAdapter<T> = BaseQuickAdapter<T>

typealias RecyclerItemHolder = BaseViewHolder
