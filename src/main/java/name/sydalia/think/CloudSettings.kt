package name.sydalia.think

/**
 * Settings of the lock, the image hosting and the home-screen widgets, with the keys of their rows.
 */
class CloudSettings {

    fun getPassword(): String? = appPrefs().getString(KEY_PASSWORD, null)

    fun savePassword(password: String) = appPrefs().edit().putString(KEY_PASSWORD, password).apply()

    object Keys {
        fun getImageSwitchKey() = "keyImageSwitch"
        fun getImageListKey() = "keyImageList"
        fun passwordSwitchKey() = "keyPasswordSwitch"
        fun fingerprintSwitchKey() = "keyFingerprintSwitch"
        fun lockTypeListKey() = "keyLockType"
        fun markKey() = "keyMark"
    }

    companion object {
        private const val KEY_PASSWORD = "keyNumberPass"

        fun widgetPrimaryListKey() = "keyWidgetPrimary"
        fun widgetSecondaryListKey() = "keyWidgetSecondary"
        fun widgetRefreshKey() = "keyWidgetRefresh"
        fun widgetSyncKey() = "keyWidgetSync"
    }
}
