/*
 * Names where the notes are stored and derives the display text for that place. SyncStatus and
 * CloudTypeHelper read the current CloudStatus from StorageSettings on each call, check whether
 * that type has a saved config and pick a string resource from the result. Nothing is cached, so a
 * change made on the storage screen shows the next time these are called.
 */
package name.sydalia.think

import android.content.Context

/** Where the notes are stored: one of the clouds, or only on this device. Stored by its name. */
enum class CloudStatus {
    WebDAV, S3, Memos, Local;

    fun isS3() = this == S3

    fun isWebDAV() = this == WebDAV
}

/** The line under the data center's sync row: where the notes go and whether that is set up. */
object SyncStatus {
    fun summary(): String {
        val type = StorageSettings().currentType()
        val context = App.instance()
        // Local is checked first; a cloud type then reads as configured or unconfigured, with its
        // label filled into the string.
        return when {
            type == CloudStatus.Local -> context.getString(R.string.data_storage_summary_local)
            CloudTypeHelper.isConfigured(type) -> context.getString(R.string.data_storage_summary_configured, CloudTypeHelper.label(type))
            else -> context.getString(R.string.data_storage_summary_unconfigured, CloudTypeHelper.label(type))
        }
    }
}

/** The labels and the state of the storage types. */
object CloudTypeHelper {

    /** Whether the type has a saved config; Local never needs one. */
    fun isConfigured(type: CloudStatus): Boolean = when (type) {
        CloudStatus.WebDAV -> CloudConfig().isWebDavConfigured()
        CloudStatus.S3 -> StorageSettings().isS3Configured()
        CloudStatus.Memos -> StorageSettings().isMemosConfigured()
        CloudStatus.Local -> true
    }

    /** Whether the notes go to a cloud: a cloud type is chosen and configured. */
    fun isCloudEnabled(): Boolean {
        val type = StorageSettings().currentType()
        // Local is excluded here even though isConfigured reports it as configured.
        return type != CloudStatus.Local && isConfigured(type)
    }

    fun label(type: CloudStatus): String = context().getString(
        when (type) {
            CloudStatus.WebDAV -> R.string.cloud_label_webdav
            CloudStatus.S3 -> R.string.cloud_label_s3
            CloudStatus.Memos -> R.string.cloud_label_memos
            // Local reuses the summary string as its label.
            CloudStatus.Local -> R.string.data_storage_summary_local
        }
    )

    /**
     * Only Local is localised; the cloud types show their enum name, for example "WebDAV".
     */
    fun shortLabel(type: CloudStatus): String = if (type == CloudStatus.Local) context().getString(R.string.cloud_label_local) else type.name

    private fun context(): Context = App.instance()
}
