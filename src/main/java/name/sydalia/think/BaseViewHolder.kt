package name.sydalia.think

import android.view.View
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun <V : View> getView(@IdRes id: Int): V = itemView.findViewById(id)
}
