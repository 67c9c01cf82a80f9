/*
 * Names where a note card was clicked, so one click handler can act per source.
 */
package name.sydalia.think

/** Where a note card was clicked. */
enum class ClickMode {
    search,
    history,
    homeAllList,
    trash
}
