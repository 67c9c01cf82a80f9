/*
 * Defines the cloud-storage interface and gives the service for the current settings.
 * CloudServiceHolder reads the storage type, builds the WebDAV or S3 config and returns null when
 * it is missing or invalid. It makes a new service only when the config differs from the one the
 * cached service was built with. reload drops that cache, and CloudSync broadcasts that the config
 * changed.
 */
package name.sydalia.think

import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.entity.S3Cfg
import okhttp3.OkHttpClient
import java.io.File

/** A file in the cloud: its path under the storage's root, its size and its last change (epoch ms). */
data class RemoteFile(val path: String, val size: Long, val lastModified: Long)

typealias StorageFile = RemoteFile

/** The cloud storage the notes go to: a WebDAV server or an S3 bucket. Each call throws when the server refuses. */
interface CloudService {

    /** The files under [prefix], a folder path ending in "/" ("" for the root). */
    suspend fun listFiles(prefix: String): List<RemoteFile>

    /** Stores [file] under [path] and returns that path, the file's key in the cloud. */
    suspend fun upload(path: String, file: File): String

    /** Writes the cloud's file at [path] into [file]. */
    suspend fun download(path: String, file: File)
}

/** The one HTTP client of the app. */
object HttpClients {
    val client = OkHttpClient()
}

/** Gives the cloud service of the storage type and config saved now, or null when none is set up. */
class CloudServiceHolder private constructor() {

    /**
     * The config the cached service was built with, and the service itself.
     */
    private var built: Pair<Any, CloudService>? = null

    @Synchronized
    fun current(): CloudService? {
        // Any type other than WebDAV or S3, or a missing or invalid config, makes current return
        // null.
        val config: Any = when (StorageSettings().currentType()) {
            CloudStatus.WebDAV -> CloudConfig().webDavConfig()?.takeIf { it.address.isNotEmpty() }
            CloudStatus.S3 -> CloudSettings().loadS3Config()?.takeIf { it.isValid() }
            else -> null
        } ?: return null
        // Reuses the service when the config is equal to the cached one. Example: saving the same
        // address again keeps the old service, while a new address builds a new one.
        built?.let { (key, service) -> if (key == config) return service }
        val service = if (config is S3Cfg) S3CloudService(config) else WebDavCloudService(config as WebDavCfg)
        built = config to service
        return service
    }

    /** Drops the service made last, so that the next call makes it anew. */
    @Synchronized
    fun reload() {
        built = null
    }

    companion object {
        val instance = CloudServiceHolder()
    }
}

/** Tells the app that the cloud config changed. */
object CloudSync {
    const val CONFIG_CHANGED = "name.sydalia.action.cloudConfigChanged"

    /**
     * Sends the CONFIG_CHANGED action through ActionBroadcaster.
     */
    fun notifyConfigChanged() = ActionBroadcaster.send(CONFIG_CHANGED)
}
