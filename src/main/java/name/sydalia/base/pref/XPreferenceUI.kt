package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import name.sydalia.think.Callback
import name.sydalia.think.R

/**
 * A plain settings row (title and summary) that the screens click. A row whose widget layout holds a switch
 * (x_preference_switch) saves the switch under its key and tells its callback onChanged; the callback hears
 * onCallback when the row is first shown. The indicator is a red dot before the title.
 */
class XPreferenceUI(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    private var callback: Callback? = null
    private var shown = false
    private var checked = false

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    fun setChecked(checked: Boolean) {
        this.checked = checked
        notifyChanged()
    }

    fun showIndicator() {
        icon = ContextCompat.getDrawable(context, R.drawable.ic_red_dot)
    }

    fun hideIndicator() {
        icon = null
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.x_switch) as? CompoundButton)?.let {
            it.setOnCheckedChangeListener(null)
            it.isChecked = checked
            it.setOnCheckedChangeListener { _, isChecked ->
                checked = isChecked
                persistBoolean(isChecked)
                callback?.onChanged()
            }
        }
        if (!shown) {
            shown = true
            callback?.onCallback()
        }
    }
}
