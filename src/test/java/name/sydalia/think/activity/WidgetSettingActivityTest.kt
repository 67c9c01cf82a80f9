/*
 * Checks the widget settings screen: a list choice is saved and the stored light theme stays
 * applied, and every change sends a refresh broadcast to the bound review widget. Widget id 7 is
 * bound to the small review provider first, so the screen has a widget to address. updates counts
 * only refresh intents sent to that provider.
 */
package name.sydalia.think.activity

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import name.sydalia.think.AppHolder
import name.sydalia.think.ThemeMode
import name.sydalia.think.app
import name.sydalia.think.broadcastIntents
import name.sydalia.think.appPrefs
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.pick
import name.sydalia.think.review.ReviewAppWidgetProvider
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetSettingActivityTest {

    @Test
    fun listsApplyTheThemeAndRefreshRowsUpdateTheWidgets() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app()))
        val provider = AppWidgetProviderInfo().apply { provider = ComponentName(app(), "name.sydalia.think.review.SmallReviewAppWidget") }
        widgets.addBoundWidget(7, provider)
        fun updates() = broadcastIntents().count {
            it.action == ReviewAppWidgetProvider.ActionRefresh && it.component == provider.provider
        }
        // The light theme is stored before the screen opens, so finding MODE_NIGHT_NO afterwards
        // shows that the screen applies the saved theme.
        AppHolder.themeStore().setThemeMode(ThemeMode.LIGHT)
        val home = home()
        WidgetSettingActivity.start(home)
        val fragment = startedActivity<WidgetSettingActivity>(home).getFragment()!!
        shadowOf(Looper.getMainLooper()).idle()

        fragment.pick("keyWidgetPrimary", 2)
        assertEquals("today", appPrefs().getString("keyWidgetPrimary", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        assertEquals(1, updates())
        fragment.clickRow("keyWidgetRefresh")
        fragment.clickRow("keyWidgetSync")
        assertFalse(appPrefs().getBoolean("keyWidgetRefresh", true) || appPrefs().getBoolean("keyWidgetSync", true))
        // One refresh for the list choice plus one for each of the two switches turned off gives
        // 3.
        assertEquals(3, updates())
    }
}
