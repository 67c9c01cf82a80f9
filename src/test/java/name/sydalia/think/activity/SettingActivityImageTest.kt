/*
 * Tests the image server settings: the server list preference is enabled only while the switch is
 * on, and each tap writes the switch to AppSettings.
 */
package name.sydalia.think.activity

import android.os.Looper
import androidx.preference.Preference
import name.sydalia.think.AppSettings
import name.sydalia.think.clickRow
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingActivityImageTest {

    @Test
    fun theSwitchEnablesTheServerList() {
        val fragment = Robolectric.buildActivity(SettingActivityImage::class.java).setup().get().getFragment()!!
        // Idled so the fragment has attached its preferences before they are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        val servers = fragment.findPreference<Preference>("keyImageList")!!
        assertFalse(servers.isEnabled)
        fragment.clickRow("keyImageSwitch")
        // The setting is read through AppSettings.AppHolder.getInstance here and through
        // AppSettings.get below, and both must follow the switch.
        assertTrue(servers.isEnabled && AppSettings.AppHolder.getInstance().isImageServerEnabled())
        fragment.clickRow("keyImageSwitch")
        assertFalse(servers.isEnabled || AppSettings.get().isImageServerEnabled())
    }
}
