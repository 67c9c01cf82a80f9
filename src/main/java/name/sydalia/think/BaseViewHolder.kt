package name.sydalia.think

import android.view.View
import android.widget.TextView
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun <V : View> getView(@IdRes id: Int): V = itemView.findViewById(id)

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setOnClickListener(@IdRes id: Int, listener: View.OnClickListener) = getView<View>(id).setOnClickListener(listener)

    fun setOnTouchListener(@IdRes id: Int, listener: View.OnTouchListener) = getView<View>(id).setOnTouchListener(listener)
}
