package name.sydalia.think

/**
 * Settings of what the home screen shows (heatmap, tips, avatar, status) and of syncing, with the keys of
 * their rows.
 */
class StorageSettings {

    /** Whether the heatmap, and so its data, is shown. */
    fun isDataEnabled() = !appPrefs().getBoolean(Keys.keyHideHeatmap(), false)

    object Keys {
        fun keyHeatmapList() = "keyHeatmapList"
        fun keyHideHeatmap() = "keyHideHeatmap"
        fun keyTip() = "keyTip"
        fun keyAvatar() = "keyAvatar"
        fun keyStatus() = "keyStatus"
        fun keySync() = "keySync"
        fun aiPrefKey() = "keyAiSwitch"
        fun commandPreferenceKey() = "keyAiCommand"
    }
}
