/*
 * Gives a RecyclerView row short ways to set text, colour, images, visibility and listeners on
 * child views found by id.
 */
package name.sydalia.think

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    /**
     * Searches the row's views on every call, with no cache; the result is cast to V, so a wrong
     * type throws when it is used.
     */
    fun <V : View> getView(@IdRes id: Int): V = itemView.findViewById(id)

    fun setText(@IdRes id: Int, text: CharSequence?) {
        getView<TextView>(id).text = text
    }

    fun setTextColor(@IdRes id: Int, color: Int) = getView<TextView>(id).setTextColor(color)

    fun setImageResource(@IdRes id: Int, @DrawableRes res: Int) = getView<ImageView>(id).setImageResource(res)

    fun setOnClickListener(@IdRes id: Int, listener: View.OnClickListener) = getView<View>(id).setOnClickListener(listener)

    fun setVisible(@IdRes id: Int, visible: Boolean) {
        // GONE also frees the view's space in the layout, which INVISIBLE would keep.
        getView<View>(id).visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setOnTouchListener(@IdRes id: Int, listener: View.OnTouchListener) = getView<View>(id).setOnTouchListener(listener)
}

/** The row holder under the name the older list pieces use. */
typealias ItemViewHolder = BaseViewHolder
