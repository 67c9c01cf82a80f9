/*
 * Reads and writes the app's settings in the shared preferences that appPrefs() returns: the lock
 * password, the AI config, provider and memory, the S3 config and a few switches, each under a
 * fixed key. Objects are stored as JSON strings. The AI config goes through JsonHelper and the S3
 * config through Gson, so each is read back by the converter that wrote it. Storage questions ask
 * StorageSettings for the current CloudStatus on every call, so nothing is cached here. Several
 * methods are second names for one another and return the same value.
 */
package name.sydalia.think

import com.google.gson.Gson
import name.sydalia.think.ai.entity.IAiType
import name.sydalia.think.ai.entity.XAiConfig
import name.sydalia.think.entity.S3Cfg
import name.sydalia.think.entity.review.ReviewTagScope

/**
 * Settings of the lock, the image hosting, the home-screen widgets, the AI and the S3 storage, with the keys of
 * their rows.
 */
class CloudSettings {

    /**
     * Null until savePassword has stored one; no method in this class clears the key.
     */
    fun getPassword(): String? = appPrefs().getString(KEY_PASSWORD, null)

    fun savePassword(password: String) = appPrefs().edit().putString(KEY_PASSWORD, password).apply()

    /** The user's AI config, null until it is first saved. */
    fun aiConfig(): XAiConfig? = appPrefs().getString(KEY_AI_CONFIG, null)?.let { JsonHelper().fromJson(it, XAiConfig::class.java) }
    /**
     * Second name for aiConfig(); each call parses the stored JSON again and returns a new object.
     */
    fun getAiConfig() = aiConfig()
    /**
     * Written with JsonHelper, the same converter aiConfig() reads with; apply() writes to disk in
     * the background, but a read right after already sees the new value.
     */
    fun saveAiConfig(config: XAiConfig) = appPrefs().edit().putString(KEY_AI_CONFIG, JsonHelper().toJson(config)).apply()

    /** The id of the chosen AI provider, the first one until one is chosen. */
    fun selectedAiType(): String = appPrefs().getString(KEY_AI_TYPE, null) ?: BoxLimitConfig.aiTypes()[0].aiType
    /**
     * Same value as selectedAiType(). With no saved id it is the first entry of
     * BoxLimitConfig.aiTypes(), so that list needs at least one entry.
     */
    fun getAiType() = selectedAiType()
    /**
     * Only the provider's id is stored, and it is written before AiManager reloads.
     */
    fun setAiType(type: IAiType) {
        appPrefs().edit().putString(KEY_AI_TYPE, type.aiType).apply()
        AiManager.getInstance().reload()
    }

    /** What the AI is told about the user with each request. */
    fun personalMemory(): String = appPrefs().getString(KEY_AI_MEMORY, null).orEmpty()
    /**
     * Saved as given; personalMemory() turns a missing value into an empty string.
     */
    fun setPersonalMemory(memory: String) = appPrefs().edit().putString(KEY_AI_MEMORY, memory).apply()

    /** The day (yyyyMMdd) a non-member last opened the AI tag insight. */
    var lastInsightDate: String?
        get() = appPrefs().getString(KEY_LAST_INSIGHT, null)
        set(value) = appPrefs().edit().putString(KEY_LAST_INSIGHT, value).apply()
    /** Cloud sync, as the storage screen sets it: on or off, automatic or by hand, and the storage type. */
    val cloudEnabled: Boolean get() = appPrefs().getBoolean(StorageSettings.Keys.syncSwitchKey(), false)
    /**
     * True when the row under CloudConfig.listKey() holds "auto", and also when that row was never
     * set, because "auto" is the default.
     */
    val autoMode: Boolean get() = appPrefs().getString(CloudConfig.listKey(), "auto") == "auto"
    /**
     * The enum constant's name, for example "S3" or "Local".
     */
    val cloudType: String get() = storageType().name

    /**
     * Returns def both when the key is missing and when getString yields null.
     */
    fun getString(key: String, def: String): String = appPrefs().getString(key, def) ?: def

    /** The review rule's tag scope, as its list row (under tagScopeKey) keeps it. */
    fun reviewTagScope(): ReviewTagScope = ReviewTagScope.valueOf(getString(Keys.tagScopeKey(), ReviewTagScope.All.name))

    /**
     * The switch under the literal key quickEnabled, off until it is set.
     */
    fun isQuickEnabled() = appPrefs().getBoolean("quickEnabled", false)
    fun setQuickEnabled(enabled: Boolean) = appPrefs().edit().putBoolean("quickEnabled", enabled).apply()

    /**
     * Parsed with Gson, matching saveS3Config; null until a config is saved.
     */
    fun loadS3Config(): S3Cfg? = appPrefs().getString(KEY_S3, null)?.let { Gson().fromJson(it, S3Cfg::class.java) }

    fun s3Config() = loadS3Config()

    fun saveS3Config(cfg: S3Cfg) = appPrefs().edit().putString(KEY_S3, Gson().toJson(cfg)).apply()

    /** The storage type chosen on the storage screen. */
    fun storageType() = StorageSettings().currentType()

    /**
     * getCurrentSettings and cloudType() return storageType(), which builds a new StorageSettings
     * and reads the type again on every call.
     */
    fun getCurrentSettings() = storageType()

    fun cloudType() = storageType()

    /** Whether the notes go to S3 and its config is saved. */
    fun isS3Enabled() = storageType().isS3() && StorageSettings().isS3Configured()

    /**
     * s3Cfg and s3Config are further names for loadS3Config and parse the stored JSON on each
     * call.
     */
    fun s3Cfg() = loadS3Config()

    /** Whether the notes go to WebDAV. */
    fun isWebDavEnabled() = storageType().isWebDAV()

    /**
     * Saved values are found by these strings, so changing one leaves whatever was stored under
     * the old key unread.
     */
    object Keys {
        fun getImageSwitchKey() = "keyImageSwitch"
        fun getImageListKey() = "keyImageList"
        fun passwordSwitchKey() = "keyPasswordSwitch"
        fun fingerprintSwitchKey() = "keyFingerprintSwitch"
        fun lockTypeListKey() = "keyLockType"
        fun markKey() = "keyMark"
        fun labSwitchKey() = "keyLabSwitch"

        /** The rows of the review rule screen (widget_rule), by the handler each is bound to there. */
        fun durationKey() = "keyReviewDuration"
        fun sortKey() = "keyReviewSort"
        fun tagScopeKey() = "keyReviewTagScope"
        fun timeRangeKey() = "keyReviewTimeRange"
        fun durationListKey() = "keyReviewDurationList"
        fun scopeKey() = "keyReviewScope"
        fun customSwitchKey() = "keyReviewIgnoreComment"
    }

    /**
     * The value keys are private, so only the methods above touch them; the widget row keys are
     * public.
     */
    companion object {
        private const val KEY_PASSWORD = "keyNumberPass"
        private const val KEY_AI_CONFIG = "keyAiConfig"
        private const val KEY_AI_TYPE = "keyAiType"
        private const val KEY_AI_MEMORY = "keyAiPersonalMemory"
        private const val KEY_LAST_INSIGHT = "keyLastInsightDate"
        private const val KEY_S3 = "keyS3Config"

        fun widgetPrimaryListKey() = "keyWidgetPrimary"
        fun widgetSecondaryListKey() = "keyWidgetSecondary"
        fun widgetRefreshKey() = "keyWidgetRefresh"
        fun widgetSyncKey() = "keyWidgetSync"
    }
}
