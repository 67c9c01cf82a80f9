/*
 * The callback for a tap on a RecyclerView row, given the view, its holder and the position.
 */
package name.sydalia.think

import android.view.View
import androidx.recyclerview.widget.RecyclerView

interface OnItemClickListener {
    fun onItemClick(v: View?, holder: RecyclerView.ViewHolder?, position: Int)
}
