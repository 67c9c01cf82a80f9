/*
 * Keeps the theme and language choices in app preferences and applies them. ThemeApplier turns the
 * stored ThemeMode into AppCompat's default night mode and refreshes the widgets. ThemeHelper
 * reads that night mode back, falling back to the system setting when it is not forced, to build a
 * day or night context for drawing outside activities.
 */
package name.sydalia.think

import android.content.Context
import android.content.res.Configuration
import android.view.ContextThemeWrapper
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat

enum class ThemeMode { FOLLOW_SYSTEM, LIGHT, DARK }

/** The chosen theme mode, kept under the key of its settings row. */
class ThemeStore {
    /**
     * With no stored value the mode is FOLLOW_SYSTEM.
     */
    fun themeMode(): ThemeMode = ThemeMode.valueOf(appPrefs().getString(KEY, null) ?: ThemeMode.FOLLOW_SYSTEM.name)

    fun setThemeMode(mode: ThemeMode) = appPrefs().edit().putString(KEY, mode.name).apply()

    private companion object {
        const val KEY = "key_theme_mode"
    }
}

/** Applies the saved theme mode to the app and its home-screen widgets. */
object ThemeApplier {
    fun apply(context: Context) {
        AppCompatDelegate.setDefaultNightMode(
            when (AppHolder.themeStore().themeMode()) {
                ThemeMode.LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                ThemeMode.DARK -> AppCompatDelegate.MODE_NIGHT_YES
                ThemeMode.FOLLOW_SYSTEM -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
        // The widgets are refreshed only after the night mode is set, so the refresh runs under
        // the new mode.
        WidgetUpdater.update(context)
    }
}

/** The app's theme, day or night as the saved mode gives it, for views drawn outside its screens (widgets). */
object ThemeHelper {
    fun isDarkMode(context: Context): Boolean = when (AppCompatDelegate.getDefaultNightMode()) {
        AppCompatDelegate.MODE_NIGHT_YES -> true
        AppCompatDelegate.MODE_NIGHT_NO -> false
        else -> context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    }

    fun themedContext(context: Context): Context {
        val config = Configuration(context.resources.configuration)
        val night = if (isDarkMode(context)) Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO
        // Only the night bits are cleared and set; the rest of uiMode is kept. For example, a
        // night configuration under LIGHT mode gets UI_MODE_NIGHT_NO.
        config.uiMode = (config.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or night
        return ContextThemeWrapper(context.createConfigurationContext(config), R.style.AppTheme)
    }

    fun themed(context: Context): Context = themedContext(context)
}

/** Keeps the chosen app language ("SYSTEM" or a language tag) under the key of its settings row. */
class LanguageSaver {
    fun save(language: String) = appPrefs().edit().putString("key_language_mode", language).apply()
}

/**
 * system gives an empty locale list. forTag parses a tag such as "zh-CN", or a comma-separated
 * list of tags, into a locale list.
 */
object LanguageLocale {
    fun system(): LocaleListCompat = LocaleListCompat.getEmptyLocaleList()

    fun forTag(tag: String): LocaleListCompat = LocaleListCompat.forLanguageTags(tag)
}
