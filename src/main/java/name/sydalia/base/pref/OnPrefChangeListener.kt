/*
 * A no-argument callback that XPreferenceUI.setOnChangeListener calls when the row's value
 * changes.
 */
package name.sydalia.base.pref

/** Told when a settings row's value changes. */
interface OnPrefChangeListener {
    fun onChange()
}
