/*
 * Holds the backups' log tag and the kinds of trigger that start one.
 */
package name.sydalia.think

/** The backups' name in the log. */
object BackupManager {
    fun getLogTag() = "Backup"
}

object BackupTrigger {

    /**
     * What started a backup.
     */
    enum class TriggerWay {
        Auto, Manual, Zip
    }
}
