/*
 * Extends a plain preference row with state that each bind applies to its views: a checked flag
 * for an optional switch widget, a configured mark that colours the summary, and a callback that
 * fires when the row is first shown. The setters store state and call notifyChanged, so the list
 * binds the row again. onBindViewHolder then syncs the switch, saves user toggles under the row's
 * key and tells the callback. It fires onCallback on the first bind only and recolours the summary
 * when a mark is set.
 */
package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import name.sydalia.think.Callback
import name.sydalia.think.R

/**
 * A plain settings row (title and summary) that the screens click. A row whose widget layout holds a switch
 * (x_preference_switch) saves the switch under its key and tells its callback onChanged; the callback hears
 * onCallback when the row is first shown. The indicator is a red dot before the title. A row may mark its
 * summary as configured (green) or not (orange).
 */
class XPreferenceUI(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

    private var callback: Callback? = null
    /**
     * Set on the first bind and never cleared, so onCallback fires once per row object.
     */
    private var shown = false
    private var checked = false
    /**
     * Null means no mark, and the bind then leaves the summary's colour alone.
     */
    private var configured: Boolean? = null

    fun setCallback(callback: Callback) {
        this.callback = callback
    }

    /** [listener] hears when the row is first shown. */
    fun setOnBindListener(listener: OnBindListener) = setCallback(object : Callback {
        override fun onCallback() = listener.onBind()
    })

    fun setSummaryText(text: String) {
        summary = text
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

    fun markConfigured() = mark(true)

    fun markUnconfigured() = mark(false)

    /** The status mark of a row whose thing is set up (the summary turns green), or not (orange). */
    fun showStatus() = markConfigured()

    fun hideStatus() = markUnconfigured()

    /** Shows the row anew. */
    fun refreshState() = notifyChanged()

    /** Drops the row's status mark. */
    fun resetState() {
        configured = null
        notifyChanged()
    }

    /** Told when the row's value changes. */
    fun setOnChangeListener(listener: OnPrefChangeListener) = setOnPreferenceChangeListener { _, _ ->
        listener.onChange()
        // Returning true accepts the new value, so the preference goes on to save it.
        true
    }

    private fun mark(configured: Boolean) {
        this.configured = configured
        notifyChanged()
    }

    /** Shows or hides the row. */
    fun showRow(show: Boolean) {
        isVisible = show
    }

    fun summaryText(): String? = summary?.toString()

    /** Marks the row that needs the user's attention, with the indicator. */
    fun highlight() = showIndicator()

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        (holder.findViewById(R.id.x_switch) as? CompoundButton)?.let {
            // The listener is removed before isChecked is restored, so restoring the state on bind
            // neither saves nor reports a change.
            it.setOnCheckedChangeListener(null)
            it.isChecked = checked
            it.setOnCheckedChangeListener { _, isChecked ->
                checked = isChecked
                // Saved under the row's key. The click has already updated checked, so later binds
                // show the same state.
                persistBoolean(isChecked)
                callback?.onChanged()
            }
        }
        if (!shown) {
            shown = true
            callback?.onCallback()
        }
        // Only a set mark recolours the summary: true gives status_configured and false gives
        // status_unconfigured.
        configured?.let { mark ->
            (holder.findViewById(android.R.id.summary) as? TextView)?.setTextColor(
                ContextCompat.getColor(context, if (mark) R.color.status_configured else R.color.status_unconfigured)
            )
        }
    }
}

/** Told when a settings row is first shown. */
interface OnBindListener {
    fun onBind()
}
