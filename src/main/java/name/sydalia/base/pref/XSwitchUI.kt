/*
 * Extends the switch preference with two hooks: a listener that can refuse a user's change after
 * seeing it applied, and a callback told only when a click actually flipped the value. A click
 * runs onClick, which goes through callChangeListener before the switch keeps the new value.
 */
package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat
import name.sydalia.think.Callback
import name.sydalia.think.CompoundButtonListener

/**
 * A settings switch. Its listener hears each change the user makes, after the switch has taken it, and may
 * refuse it by returning false, which turns the switch back; a change made from code does not reach it.
 */
class XSwitchUI(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs) {

    private var listener: CompoundButtonListener? = null
    private var changedCallback: SwitchChangedCallback? = null

    fun setOnCheckedChangeListener(listener: CompoundButtonListener) {
        this.listener = listener
    }

    fun setCheckedChangeListener(listener: CompoundButtonListener) = setOnCheckedChangeListener(listener)

    /** Hears each change the switch took. */
    fun setChangedCallback(callback: SwitchChangedCallback) {
        changedCallback = callback
    }

    /** Hears each change the switch took, by onCallback and call(). */
    fun setCallback(callback: Callback) = setChangedCallback {
        callback.onCallback()
        callback.call()
    }

    override fun onClick() {
        val old = isChecked
        super.onClick()
        // The value is compared before and after the click because a refused change leaves it
        // unchanged, and then no callback is sent.
        if (isChecked != old) changedCallback?.onChanged()
    }

    override fun callChangeListener(newValue: Any?): Boolean {
        if (!super.callChangeListener(newValue)) return false
        val listener = listener ?: return true
        val old = isChecked
        // The switch already shows the new value when the listener decides; the listener receives
        // null as the button.
        isChecked = newValue as Boolean
        if (listener.onCheckedChanged(null, newValue)) return true
        // A refusal restores the old value and returns false, so the click does not keep the new
        // one.
        isChecked = old
        return false
    }
}
