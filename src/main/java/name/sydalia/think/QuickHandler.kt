/*
 * One callback for deleting a quick phrase, which may be null.
 */
package name.sydalia.think

import name.sydalia.think.entity.XQuick

/** What a screen hands its rows to for deleting a quick phrase. */
interface QuickHandler {
    fun delete(quick: XQuick?)
}
