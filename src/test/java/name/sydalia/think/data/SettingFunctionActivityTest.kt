/*
 * Clicks each feature switch row on the function settings screen and confirms its dialog. It
 * checks that the setting turns on, a toast appears and the feature's own broadcast action is
 * sent. It then turns the box off with the negative button and checks that the row's summary
 * follows. AppSettings is read after each click, so the rows hold getters rather than values.
 */
package name.sydalia.think.data

import android.app.AlertDialog
import android.os.Looper
import androidx.preference.Preference
import name.sydalia.think.AppSettings
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingFunctionActivityTest {

    @Test
    fun eachRowSavesItsChoiceAndBroadcastsIt() {
        val home = home()
        SettingFunctionActivity.startActivity(home)
        val fragment = startedActivity<SettingFunctionActivity>(home).getFragment()!!
        // Lets the fragment attach before its rows are clicked.
        shadowOf(Looper.getMainLooper()).idle()
        val settings = AppSettings.get()
        // Each row holds its key, a getter to read after the click, and the action its change
        // should broadcast, taken before any change.
        val rows = listOf(
            Triple("enable_box", settings::isBoxEnabled, settings.boxAction()),
            Triple("enable_url_preview", settings::isLinkPreviewEnabled, settings.linkPreviewAction()),
            Triple("keyMark", settings::isMarkEnabled, settings.markAction())
        )
        for ((key, enabled, action) in rows) {
            fragment.clickRow(key)
            clickDialogButton(AlertDialog.BUTTON_POSITIVE)
            assertTrue(enabled())
            assertEquals("已开启", ShadowToast.getTextOfLatestToast())
            // The home refresh broadcast may come after the feature's action, so it is skipped
            // when finding the last one.
            assertEquals(action, broadcasts().last { it != "name.sydalia.action.refreshHome" })
        }
        assertEquals("首页显示盒子", fragment.findPreference<Preference>("enable_box")!!.summary)
        assertTrue("name.sydalia.action.refreshHome" in broadcasts())

        fragment.clickRow("enable_box")
        // The negative button turns the feature off again.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(settings.isBoxEnabled())
        assertEquals("首页不显示盒子", fragment.findPreference<Preference>("enable_box")!!.summary)
    }
}
