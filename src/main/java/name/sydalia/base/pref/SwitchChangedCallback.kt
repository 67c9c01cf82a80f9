/*
 * A single-method callback that XSwitchUI calls after a click has changed the switch.
 */
package name.sydalia.base.pref

/** Hears that a switch row took a new value. */
fun interface SwitchChangedCallback {
    fun onChanged()
}
