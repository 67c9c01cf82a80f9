/*
 * Gives hooks for a settings row being shown or changed, with empty defaults so a user overrides
 * only the ones it needs.
 */
package name.sydalia.think

/** Told when a settings row is first shown, or when its value changes. */
interface Callback {
    fun onFirstBind() {}
    fun onCallback() {}
    fun onChanged() {}
    fun call() {}
}
