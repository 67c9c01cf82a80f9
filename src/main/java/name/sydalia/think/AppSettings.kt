/*
 * Keeps the app's settings in the default SharedPreferences and exposes them as typed getters and
 * setters. Every read goes through appPrefs(), so AppSettings holds no copy and always sees the
 * latest value. Setters write with apply(), which updates memory at once and disk in the
 * background. The single AppSettings lives in the nested AppHolder. The companion hands it out
 * under several names, along with fixed folder names, action names and new settings-store objects.
 */
package name.sydalia.think

import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import name.sydalia.think.ai.entity.AiActionType

/** The one store of the app's settings: the preferences the settings screens write. */
fun appPrefs(): SharedPreferences = PreferenceManager.getDefaultSharedPreferences(App.instance())

/** The same store, with the AI commands of the settings screens. */
class AppPrefs(prefs: SharedPreferences) : SharedPreferences by prefs {
    // A missing or null value gives the action type's default command.
    fun getAiTagCommand(): String = getString(StorageSettings.Keys.commandPreferenceKey(), null) ?: AiActionType.TAG.defaultCommand
    fun getAiTitleCommand(): String = getString(StorageSettings.Keys.commandPreferenceKey(), null) ?: AiActionType.TITLE.defaultCommand
}

typealias CloudPrefs = AppSettings

/**
 * The app's settings, read and written under the keys of the settings screens' rows, and the actions
 * broadcast when one of them changes.
 */
class AppSettings private constructor() {

    /**
     * A getter, not a field: each use asks PreferenceManager again, which returns the same cached
     * store for the app context.
     */
    private val prefs get() = appPrefs()

    fun settings(): AppSettings = this

    fun cloudConfig() = CloudConfig()

    /**
     * Boolean switches read false when they were never written.
     */
    fun isBoxEnabled() = prefs.getBoolean(KEY_BOX, false)
    fun setBoxEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_BOX, enabled).apply()
    fun isLinkPreviewEnabled() = prefs.getBoolean(KEY_LINK_PREVIEW, false)
    fun setLinkPreviewEnabled(enabled: Boolean) = prefs.edit().putBoolean(KEY_LINK_PREVIEW, enabled).apply()
    fun isMarkEnabled() = prefs.getBoolean(CloudSettings.Keys.markKey(), false)
    fun setMarkEnabled(enabled: Boolean) = prefs.edit().putBoolean(CloudSettings.Keys.markKey(), enabled).apply()

    fun boxAction() = "name.sydalia.action.box"
    fun markAction() = "name.sydalia.action.mark"
    fun linkPreviewAction() = "name.sydalia.action.linkPreview"

    fun aiBatchEnabled() = prefs.getBoolean(StorageSettings.Keys.aiPrefKey(), false)
    fun aiCommentEnabled() = prefs.getBoolean(StorageSettings.Keys.aiPrefKey(), false)
    /** The app's own settings file, against whose folder relative resource paths are resolved. */
    fun configPath(): String? = java.io.File(App.instance().filesDir, "config.json").path

    fun isImageServerEnabled() = prefs.getBoolean(CloudSettings.Keys.getImageSwitchKey(), false)

    /** The signed-in account's id (its e-mail), empty when signed out. */
    fun getUserId(): String = ProManager.instance().session?.email.orEmpty()

    /**
     * Null when no hint was saved.
     */
    fun getCustomInputHint(): String? = prefs.getString(KEY_INPUT_HINT, null)
    fun setCustomInputHint(hint: String) = prefs.edit().putString(KEY_INPUT_HINT, hint).apply()

    /**
     * When unset, gives the first HighlighterColor's name; the stored name is returned as text and
     * not checked against the enum.
     */
    fun highlighterColorName(): String = prefs.getString(KEY_HIGHLIGHTER, null) ?: HighlighterColor.values()[0].name
    fun setHighlighterColor(color: HighlighterColor) = prefs.edit().putString(KEY_HIGHLIGHTER, color.name).apply()
    /**
     * valueOf throws IllegalArgumentException when the stored text names no TagStyle constant;
     * when unset, it falls back to the first constant.
     */
    fun tagStyle(): TagStyle = TagStyle.valueOf(prefs.getString(KEY_TAG_STYLE, null) ?: TagStyle.values()[0].name)
    fun setTagStyle(style: TagStyle) = prefs.edit().putString(KEY_TAG_STYLE, style.name).apply()
    /**
     * Falls back to round when unset; as with tagStyle, an unknown stored name throws.
     */
    fun tagMode(): TagMode = TagMode.valueOf(prefs.getString(KEY_TAG_MODE, null) ?: TagMode.round.name)
    fun setTagMode(mode: TagMode) = prefs.edit().putString(KEY_TAG_MODE, mode.name).apply()
    fun isHighWithBold() = prefs.getBoolean(KEY_HIGH_BOLD, false)
    fun setHighWithBold(bold: Boolean) = prefs.edit().putBoolean(KEY_HIGH_BOLD, bold).apply()
    fun isCheckedWithLine() = prefs.getBoolean(KEY_CHECKED_LINE, false)
    fun setCheckedWithLine(line: Boolean) = prefs.edit().putBoolean(KEY_CHECKED_LINE, line).apply()
    fun isCardNotShowComment() = prefs.getBoolean(KEY_HIDE_COMMENT, false)
    fun setCardNotShowComment(hide: Boolean) = prefs.edit().putBoolean(KEY_HIDE_COMMENT, hide).apply()

    /** The ids of the input toolbar's tools, in order. */
    fun toolbarOrder(): List<String> =
        prefs.getString(KEY_TOOLBAR_ORDER, null)?.split(',')?.filter { it.isNotEmpty() } ?: ToolbarRegistry.defaultToolIds()
    /**
     * Stored as one comma-joined string, so ids must not contain commas: ["bold", "list"] becomes
     * "bold,list" and reads back as both ids. An empty list stores "", which toolbarOrder reads as
     * an empty list rather than the defaults, since only a missing key gives defaultToolIds.
     */
    fun setToolbarOrder(ids: List<String>) = prefs.edit().putString(KEY_TOOLBAR_ORDER, ids.joinToString(",")).apply()

    /** The quick-phrase tool follows the quick input switch. */
    fun isQuickToolEnabled() = cloudSettings.isQuickEnabled()
    /**
     * The only key written inline; no setter in this class writes it, so here it reads false until
     * something else stores lineMoveEnabled.
     */
    fun isLineMoveEnabled() = prefs.getBoolean("lineMoveEnabled", false)

    /** Whether the tip about setting up the cloud is no longer shown. */
    fun isCloudTipHidden() = prefs.getBoolean(KEY_CLOUD_TIP_HIDDEN, false)
    fun setCloudTipHidden(hidden: Boolean) = prefs.edit().putBoolean(KEY_CLOUD_TIP_HIDDEN, hidden).apply()

    /** The opacity of the home-screen widgets' background, in percent. */
    fun widgetAlpha(): Int = prefs.getInt(KEY_WIDGET_ALPHA, 100)
    /**
     * Same value as widgetAlpha; the default of 100 is a fully opaque background.
     */
    fun getWidgetAlpha() = widgetAlpha()

    /** The data studio of the labs. */
    fun datastudioEnable() = prefs.getBoolean(KEY_DATASTUDIO, false)

    fun preferences(): AppSettings = this

    /** Holds the one instance. */
    object AppHolder {
        /**
         * The property's getter would otherwise compile to getInstance(), which clashes with the
         * method of that name below; Java callers reach it as holderInstance.
         */
        @get:JvmName("holderInstance")
        val instance = AppSettings()

        /** The sync mode chosen now. */
        val currentMode: String
            get() = StorageSettings().getSyncMode()

        fun getInstance(): AppSettings = instance

        fun getPrefs(): AppSettings = instance
    }

    /**
     * Renaming one of these keys orphans the value saved under the old key, and its getter then
     * returns the default.
     */
    companion object {
        const val LOCALE_CHANGED = "name.sydalia.action.localeChanged"
        private const val UNLOCK = "name.sydalia.action.unlock"
        private const val KEY_BOX = "enable_box"
        private const val KEY_LINK_PREVIEW = "enable_url_preview"
        private const val KEY_INPUT_HINT = "keyCustomInputHint"
        private const val KEY_HIGHLIGHTER = "keyHighlighterColor"
        private const val KEY_TAG_STYLE = "keyTagStyle"
        private const val KEY_TAG_MODE = "keyTagMode"
        private const val KEY_HIGH_BOLD = "keyHighWithBold"
        private const val KEY_CHECKED_LINE = "keyCheckedWithLine"
        private const val KEY_HIDE_COMMENT = "keyCardNotShowComment"
        private const val KEY_TOOLBAR_ORDER = "toolbarOrder"
        private const val KEY_WIDGET_ALPHA = "keyWidgetAlpha"
        private const val KEY_DATASTUDIO = "keyDatastudio"
        private const val KEY_CLOUD_TIP_HIDDEN = "keyCloudTipHidden"

        /**
         * Created once, when the companion is first used, and shared by every caller, unlike the
         * new StorageSettings and CloudConfig objects the other accessors build.
         */
        val cloudSettings = CloudSettings()

        /**
         * AppHolder builds the one instance when it is first touched, so get, instance, holder and
         * settings all return the same object.
         */
        fun get(): AppSettings = AppHolder.getInstance()

        fun instance(): AppSettings = get()

        val holder: AppSettings get() = get()

        /**
         * Wraps the store anew on each call; AppPrefs only delegates, so every wrapper reads the
         * same data.
         */
        fun prefs() = AppPrefs(appPrefs())

        /** The AI settings: the provider, its config and the personal memory. */
        fun getStore() = cloudSettings

        fun abilityStore() = AutoTaskQueue
        fun storageSettings() = StorageSettings()

        /** The store of the Memos server's config. */
        fun store() = StorageSettings()

        /** The folder the app's files go under, in the cloud as on the device. */
        fun workDir() = "inBox"

        /** The WebDAV folder of the backups. */
        fun cloudPath() = "backup"

        /**
         * The same folder as cloudPath, where backupToWebDav uploads.
         */
        fun folderName() = cloudPath()

        /** The broadcast that the notes were restored from a backup. */
        fun getBackupAction() = "name.sydalia.action.backupRestored"

        fun settings(): AppSettings = get()

        fun cloudSettings(): CloudSettings = cloudSettings

        /** The folder (SAF document tree) the notes' files go to on external storage, if one was picked. */
        fun getSafFolder(): String? = CloudConfig().safFolderUri

        /** The broadcast that the app lock was opened, by password or by fingerprint. */
        fun lockState() = UNLOCK
        /**
         * Returns the same action as lockState.
         */
        fun unlockEvent() = UNLOCK

        /** The broadcast that a setting changed. */
        fun changeEvent() = BroadcastActions.settingsChangedAction
    }
}
