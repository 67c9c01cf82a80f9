package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.SwitchPreferenceCompat
import name.sydalia.think.CompoundButtonListener

/**
 * A settings switch. Its listener hears each change the user makes and may refuse it by returning false;
 * a change made from code does not reach it.
 */
class XSwitchUI(context: Context, attrs: AttributeSet?) : SwitchPreferenceCompat(context, attrs) {

    private var listener: CompoundButtonListener? = null

    fun setOnCheckedChangeListener(listener: CompoundButtonListener) {
        this.listener = listener
    }

    fun setCheckedChangeListener(listener: CompoundButtonListener) = setOnCheckedChangeListener(listener)

    override fun callChangeListener(newValue: Any?): Boolean =
        super.callChangeListener(newValue) && listener?.onCheckedChanged(null, newValue as Boolean) != false
}
