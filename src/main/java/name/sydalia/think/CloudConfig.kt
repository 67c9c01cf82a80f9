package name.sydalia.think

import com.google.gson.Gson
import name.sydalia.base.entity.WebDavCfg

/** The WebDAV server's settings, and the key of the sync mode row. */
class CloudConfig {

    fun webDavConfig(): WebDavCfg? =
        appPrefs().getString(KEY_WEBDAV, null)?.let { Gson().fromJson(it, WebDavCfg::class.java) }

    fun saveWebDavConfig(cfg: WebDavCfg) = appPrefs().edit().putString(KEY_WEBDAV, Gson().toJson(cfg)).apply()

    fun isWebDavConfigured() = webDavConfig()?.address?.isNotEmpty() == true

    companion object {
        private const val KEY_WEBDAV = "keyWebDavConfig"

        /** The sync mode (auto or manual): the same setting as the one of the UI settings screen. */
        fun listKey() = StorageSettings.Keys.keySync()
    }
}
