/*
 * Gathers the app's entry points in one place: each call returns the shared settings, the app
 * context, a new ThemeStore, or an action name for broadcasts.
 */
package name.sydalia.think

/** App-wide holders: the settings, the theme store and the actions broadcast on display changes. */
object AppHolder {
    fun settings(): AppSettings = AppSettings.get()

    fun cloudSettings() = AppSettings.cloudSettings

    fun context(): android.content.Context = App.instance()

    fun themeStore() = ThemeStore()

    fun heatmapAction() = "name.sydalia.action.heatmap"
    fun tipAction() = "name.sydalia.action.tip"
    fun statusAction() = "name.sydalia.action.status"
    fun customInputAction() = "name.sydalia.action.customInput"
}
