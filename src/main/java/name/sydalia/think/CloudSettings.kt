package name.sydalia.think

import name.sydalia.think.ai.entity.IAiType
import name.sydalia.think.ai.entity.XAiConfig

/**
 * Settings of the lock, the image hosting, the home-screen widgets and the AI, with the keys of their rows.
 */
class CloudSettings {

    fun getPassword(): String? = appPrefs().getString(KEY_PASSWORD, null)

    fun savePassword(password: String) = appPrefs().edit().putString(KEY_PASSWORD, password).apply()

    /** The user's AI config, null until it is first saved. */
    fun aiConfig(): XAiConfig? = appPrefs().getString(KEY_AI_CONFIG, null)?.let { JsonHelper().fromJson(it, XAiConfig::class.java) }
    fun getAiConfig() = aiConfig()
    fun saveAiConfig(config: XAiConfig) = appPrefs().edit().putString(KEY_AI_CONFIG, JsonHelper().toJson(config)).apply()

    /** The id of the chosen AI provider, the first one until one is chosen. */
    fun selectedAiType(): String = appPrefs().getString(KEY_AI_TYPE, null) ?: BoxLimitConfig.aiTypes()[0].aiType
    fun getAiType() = selectedAiType()
    fun setAiType(type: IAiType) {
        appPrefs().edit().putString(KEY_AI_TYPE, type.aiType).apply()
        AiManager.getInstance().reload()
    }

    /** What the AI is told about the user with each request. */
    fun personalMemory(): String = appPrefs().getString(KEY_AI_MEMORY, null).orEmpty()
    fun setPersonalMemory(memory: String) = appPrefs().edit().putString(KEY_AI_MEMORY, memory).apply()
    /** Cloud sync: on or off, automatic, and the server ("webdav": a WebDAV server at [cloudUrl]). */
    val cloudEnabled: Boolean get() = appPrefs().getBoolean("cloudEnabled", false)
    val autoMode: Boolean get() = appPrefs().getBoolean("autoMode", true)
    val cloudType: String get() = appPrefs().getString("cloudType", null).orEmpty()
    val cloudUrl: String get() = appPrefs().getString("cloudUrl", null).orEmpty()

    fun isQuickEnabled() = appPrefs().getBoolean("quickEnabled", false)
    fun setQuickEnabled(enabled: Boolean) = appPrefs().edit().putBoolean("quickEnabled", enabled).apply()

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
        private const val KEY_AI_CONFIG = "keyAiConfig"
        private const val KEY_AI_TYPE = "keyAiType"
        private const val KEY_AI_MEMORY = "keyAiPersonalMemory"

        fun widgetPrimaryListKey() = "keyWidgetPrimary"
        fun widgetSecondaryListKey() = "keyWidgetSecondary"
        fun widgetRefreshKey() = "keyWidgetRefresh"
        fun widgetSyncKey() = "keyWidgetSync"
    }
}
