package name.sydalia.think

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/** A list adapter whose rows are one layout, bound item by item in [bindItem]. */
abstract class BaseQuickAdapter<T>(
    protected val context: Context,
    @LayoutRes private val layoutId: Int,
    protected val dataList: MutableList<T>
) : RecyclerView.Adapter<BaseViewHolder>() {

    abstract fun bindItem(holder: BaseViewHolder, item: T, position: Int)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        BaseViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false))

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = bindItem(holder, dataList[position], position)

    override fun getItemCount() = dataList.size
}
