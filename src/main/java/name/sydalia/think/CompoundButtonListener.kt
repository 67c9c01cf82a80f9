/*
 * Declares the callback that receives a switch's change and may veto it.
 */
package name.sydalia.think

import android.widget.CompoundButton

/** Hears a switch change; returning false refuses it. */
interface CompoundButtonListener {
    fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean
}
