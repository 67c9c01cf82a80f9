/*
 * Reads and writes the home screen, storage and sync settings in the app's preferences. The
 * storage type is kept as a CloudStatus name, the sync mode as a SyncMode name, and the Memos
 * server config as Gson JSON under a key of its own. Keys lists the preference keys that settings
 * rows and code share.
 */
package name.sydalia.think

import com.google.gson.Gson
import name.sydalia.think.entity.Memos

/**
 * Settings of what the home screen shows (heatmap, tips, avatar, status), of where the notes are stored
 * (the storage type and the Memos server) and of syncing, with the keys of their rows.
 */
class StorageSettings {

    /** Whether the heatmap, and so its data, is shown. */
    fun isDataEnabled() = !appPrefs().getBoolean(Keys.keyHideHeatmap(), false)

    /** The storage type chosen on the storage screen; Local until one is chosen. */
    fun currentType(): CloudStatus =
        appPrefs().getString(Keys.cloudTypeKey(), null)?.let { name -> CloudStatus.values().firstOrNull { it.name == name } }
            ?: CloudStatus.Local

    fun putString(key: String, value: String) = appPrefs().edit().putString(key, value).apply()

    /**
     * A saved S3 config counts only if isValid passes.
     */
    fun isS3Configured() = CloudSettings().loadS3Config()?.isValid() == true

    /**
     * Configured means a Memos config is stored, whatever its contents.
     */
    fun isMemosConfigured() = getMemosConfig() != null

    fun getMemosConfig(): Memos.MemosServerConfig? =
        appPrefs().getString(KEY_MEMOS, null)?.let { Gson().fromJson(it, Memos.MemosServerConfig::class.java) }

    fun saveMemosConfig(config: Memos.MemosServerConfig) = putString(KEY_MEMOS, Gson().toJson(config))

    fun deleteMemosConfig() = appPrefs().edit().remove(KEY_MEMOS).apply()

    /** How the notes sync: SyncMode.localFirst (the default) or SyncMode.cloudFirst, by value(). */
    fun getSyncMode(): String = appPrefs().getString(Keys.syncModeKey(), null) ?: SyncMode.localFirst.value()

    fun setSyncMode(mode: String) = putString(Keys.syncModeKey(), mode)

    fun clearSafFolder() = appPrefs().edit().remove(Keys.safFolderKey()).apply()

    object Keys {
        fun keyHeatmapList() = "keyHeatmapList"
        fun keyHideHeatmap() = "keyHideHeatmap"
        fun keyTip() = "keyTip"
        fun keyAvatar() = "keyAvatar"
        fun keyStatus() = "keyStatus"
        fun keySync() = "keySync"
        fun aiPrefKey() = "keyAiSwitch"
        fun commandPreferenceKey() = "keyAiCommand"
        fun cloudTypeKey() = "keyCloudType"
        fun cloudConfigKey() = "keyCloudConfig"
        fun syncSwitchKey() = "keySyncSwitch"
        fun syncModeKey() = "keySyncMode"
        fun switchKey() = "keyLocalSwitch"
        fun safFolderKey() = "keySafFolder"
        fun externalStorageKey() = "keyExternalStorage"
    }

    private companion object {
        const val KEY_MEMOS = "keyMemosConfig"
    }
}

/** Which side wins when the notes sync. */
enum class SyncMode {
    localFirst, cloudFirst;

    /**
     * The stored form is the constant's own name, localFirst or cloudFirst.
     */
    fun value() = name
}
