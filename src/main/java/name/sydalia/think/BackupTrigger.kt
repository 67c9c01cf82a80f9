package name.sydalia.think

object BackupTrigger {

    /**
     * What started a backup.
     */
    enum class TriggerWay {
        Auto, Manual, Zip
    }
}
