/*
 * Keeps the image hosts in the app's preferences. The whole host list is one JSON array of entries
 * under a single key. Each entry holds the host's key, its kind's name and its config as a JSON
 * tree, so it can be read back into the right config class. The selected host is stored
 * separately, as just its serverLocalKey. Every call rereads or rewrites the preferences, so
 * instances share no state beyond them.
 */
package name.sydalia.upload

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import name.sydalia.think.CloudSettings
import name.sydalia.think.appPrefs
import name.sydalia.upload.config.AbsConfig

/** The image host in use: the key of its config, kept under the key of the image-host row of the settings. */
class PicServerSettings {

    fun currentConfig(): AbsConfig<*>? {
        val key = appPrefs().getString(CloudSettings.Keys.getImageListKey(), null)
        // If nothing was ever selected, key is null and no String key equals it. The same happens
        // if the selected host has since been deleted. In both cases the result is null.
        return PicServerSettingsMulti().servers.firstOrNull { it.serverLocalKey == key }
    }

    fun select(config: AbsConfig<*>) =
        appPrefs().edit().putString(CloudSettings.Keys.getImageListKey(), config.serverLocalKey).apply()
}

/** The configured image hosts, in the order they were added, each under its serverLocalKey. */
class PicServerSettingsMulti {

    private class Entry(val key: String, val server: String, val config: JsonElement)

    /**
     * Parses the stored list again on every read. An entry whose kind name is no longer a
     * PicServer makes valueOf throw.
     */
    val servers: List<AbsConfig<*>>
        get() = entries().map { gson.fromJson(it.config, PicServer.valueOf(it.server).configClass) }

    fun save(config: AbsConfig<*>) {
        // The form field is transient, so Gson leaves it out of the stored tree.
        val entry = Entry(config.serverLocalKey, config.picServer().name, gson.toJsonTree(config))
        val list = entries().toMutableList()
        val index = list.indexOfFirst { it.key == entry.key }
        // Upsert by key: saving a host that is already in the list replaces it in place, so the
        // list keeps its order. A new key is appended at the end.
        if (index >= 0) list[index] = entry else list.add(entry)
        write(list)
    }

    /**
     * A key that is not in the list rewrites the list unchanged.
     */
    fun delete(key: String) = write(entries().filter { it.key != key })

    /**
     * A missing preference reads as an empty list.
     */
    private fun entries(): List<Entry> =
        appPrefs().getString(KEY, null)?.let { gson.fromJson<List<Entry>>(it, object : TypeToken<List<Entry>>() {}.type) }.orEmpty()

    private fun write(list: List<Entry>) = appPrefs().edit().putString(KEY, gson.toJson(list)).apply()

    companion object {
        private const val KEY = "keyPicServers"
        private val gson = Gson()

        fun getShared() = PicServerSettingsMulti()
    }
}
