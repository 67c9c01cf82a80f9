/*
 * A preference category whose title view gets a click listener on each bind. All the setters store
 * the same single listener, and the next bind attaches it.
 */
package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder

/** A titled group of settings rows; a tap on its title may show a tip. */
class XCategoryUI(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs) {

    private var tipListener: View.OnClickListener? = null

    fun setOnTipClickListener(listener: View.OnClickListener) {
        tipListener = listener
        // Binds the row again so the new listener reaches a title view that is already on screen.
        notifyChanged()
    }

    fun setOnClickListener(listener: () -> Unit) = setOnTipClickListener { listener() }

    fun setHelpClickListener(listener: () -> Unit) = setOnClickListener(listener)

    fun setOnAboutClick(listener: () -> Unit) = setOnClickListener(listener)

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // If no listener was set, this passes null and the title has no click handler.
        holder.findViewById(android.R.id.title)?.setOnClickListener(tipListener)
    }
}
