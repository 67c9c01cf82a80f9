/*
 * Reads and writes the cloud and backup settings in the app's preferences. The WebDAV config is
 * stored as Gson JSON, and the backup times as epoch milliseconds. The folder keys belong to
 * StorageSettings.
 */
package name.sydalia.think

import com.google.gson.Gson
import name.sydalia.base.entity.WebDavCfg

typealias SyncSettings = CloudConfig

/** The WebDAV server's settings, and the key of the sync mode row. */
class CloudConfig {

    /**
     * Returns null when no config was saved; the stored JSON is parsed anew on every call.
     */
    fun webDavConfig(): WebDavCfg? =
        appPrefs().getString(KEY_WEBDAV, null)?.let { Gson().fromJson(it, WebDavCfg::class.java) }

    fun saveWebDavConfig(cfg: WebDavCfg) = appPrefs().edit().putString(KEY_WEBDAV, Gson().toJson(cfg)).apply()

    fun webDavCfg() = webDavConfig()

    fun loadWebDavCfg() = webDavConfig()

    /**
     * False when no config exists or its address is empty.
     */
    fun isWebDavConfigured() = webDavConfig()?.address?.isNotEmpty() == true

    fun isConfigured() = isWebDavConfigured()

    fun hasCloudAccount() = isConfigured()

    /** Whether the notes go to a configured cloud. */
    fun isCloudEnabled() = CloudTypeHelper.isCloudEnabled()

    fun getSafUri() = safFolderUri

    /** Whether the local backups go to a folder the user chose, which stays when the app is removed. */
    fun isPersistent() = appPrefs().contains(StorageManager.KEY_BACKUP_DIR)

    /** When the last backup to WebDAV was made (epoch ms), 0 before the first. */
    fun getLastCloudBackup() = appPrefs().getLong(KEY_CLOUD_BACKUP, 0)
    fun getLastCloudBackupMillis() = getLastCloudBackup()
    fun cloudBackupTime() = getLastCloudBackup()
    fun lastCloudBackupTime() = getLastCloudBackup()

    /** When the last local backup was made (epoch ms), 0 before the first. */
    fun getLastLocalBackup() = appPrefs().getLong(KEY_LOCAL_BACKUP, 0)
    fun localBackupTime() = getLastLocalBackup()

    /**
     * cloud picks which of the two times is written.
     */
    fun setLastBackup(cloud: Boolean, time: Long) =
        appPrefs().edit().putLong(if (cloud) KEY_CLOUD_BACKUP else KEY_LOCAL_BACKUP, time).apply()
    /** The SAF folder (a tree URI) the notes' files were kept in, if one was chosen. */
    val safFolderUri: String? get() = appPrefs().getString(StorageSettings.Keys.safFolderKey(), null)

    /** Whether the notes' files are kept on the shared external storage. */
    val isExternalStorage: Boolean get() = appPrefs().getBoolean(StorageSettings.Keys.externalStorageKey(), false)

    companion object {
        private const val KEY_WEBDAV = "keyWebDavConfig"
        private const val KEY_CLOUD_BACKUP = "keyLastCloudBackup"
        private const val KEY_LOCAL_BACKUP = "keyLastLocalBackup"

        /** The sync mode (auto or manual): the same setting as the one of the UI settings screen. */
        fun listKey() = StorageSettings.Keys.keySync()
    }
}
