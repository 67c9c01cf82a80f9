/*
 * Checks the security settings screen: setting a first numeric password, the rule that password
 * and fingerprint locks exclude each other, ending the fingerprint scan when the screen goes away,
 * and how the fingerprint row depends on the reader. screen and fragment are built lazily on first
 * use. fingerprintReader must therefore run before anything touches fragment, because the screen
 * reads the reader's state when it is created. A later change to the reader is only seen by a
 * newly built screen, as the last test shows.
 */
package name.sydalia.think.activity

import android.app.AlertDialog
import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import androidx.preference.Preference
import androidx.preference.SwitchPreferenceCompat
import name.sydalia.think.CloudSettings
import name.sydalia.think.app
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingSafeActivityTest {

    private val screen by lazy { Robolectric.buildActivity(SettingSafeActivity::class.java).setup() }
    /**
     * Idling after getFragment lets the preference list finish binding before rows are looked up
     * or clicked.
     */
    private val fragment by lazy { screen.get().getFragment()!!.also { shadowOf(Looper.getMainLooper()).idle() } }
    private fun switch(key: String) = fragment.findPreference<SwitchPreferenceCompat>(key)

    /**
     * Sets up Robolectric's fingerprint shadow: present controls whether hardware is reported, and
     * fingers controls how many fingerprints are enrolled.
     */
    private fun fingerprintReader(present: Boolean, fingers: Int) {
        val reader = Shadow.extract<ShadowFingerprintManager>(app().getSystemService(FingerprintManager::class.java))
        reader.setIsHardwareDetected(present)
        reader.setDefaultFingerprints(fingers)
    }

    @Test
    fun aFirstPasswordIsSetAfterAWarningAndThenEnablesTheLockSwitch() {
        // With no saved password the lock switch stays disabled. The first click on the password
        // row shows a warning before it starts the lock screen in set mode.
        assertFalse(switch("keyPasswordSwitch")!!.isEnabled)
        fragment.clickRow("configNumberPass")
        assertEquals("请牢记数字密码", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val lock = shadowOf(screen.get()).nextStartedActivity
        assertEquals(PassNumberLockActivity::class.java.name, lock.component!!.className)
        assertEquals(PassNumberLockActivity.Launcher.PassMode.set, lock.getSerializableExtra("entity"))

        CloudSettings().savePassword("2468")
        // Pausing and resuming makes the screen pick up a password saved outside it. The screen
        // then enables the switch, shows the set summary and opens the lock screen directly, with
        // no warning.
        screen.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(switch("keyPasswordSwitch")!!.isEnabled)
        assertEquals("已设置", fragment.findPreference<Preference>("configNumberPass")!!.summary)
        fragment.clickRow("configNumberPass")
        assertEquals(PassNumberLockActivity::class.java.name, shadowOf(screen.get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordAndFingerprintLocksExcludeEachOther() {
        fingerprintReader(true, 1)
        CloudSettings().savePassword("2468")
        // With a password saved and one finger enrolled, turning either lock on turns the other
        // off. Turning the password lock on also enables the lock type row.
        fragment.clickRow("keyPasswordSwitch")
        assertTrue(switch("keyPasswordSwitch")!!.isChecked)
        assertTrue(fragment.findPreference<Preference>("keyLockType")!!.isEnabled)
        fragment.clickRow("keyFingerprintSwitch")
        assertTrue(switch("keyFingerprintSwitch")!!.isChecked)
        assertFalse(switch("keyPasswordSwitch")!!.isChecked)
        fragment.clickRow("keyPasswordSwitch")
        assertFalse(switch("keyFingerprintSwitch")!!.isChecked)
    }

    @Test
    fun leavingTheScreenStopsItsFingerprintScan() {
        fingerprintReader(true, 1)
        fragment.clickRow("keyFingerprintSwitch")
        screen.pause().stop().destroy()
        val reader = Shadow.extract<ShadowFingerprintManager>(app().getSystemService(FingerprintManager::class.java))
        // Robolectric's shadow throws this when no authentication is running. It proves that
        // destroying the screen cancelled the scan the fingerprint switch had started.
        assertEquals("No active fingerprint authentication request.",
            assertThrows(IllegalStateException::class.java) { reader.authenticationFails() }.message)
    }

    @Test
    fun fingerprintIsRefusedWithoutAFingerAndHiddenWithoutAReader() {
        fingerprintReader(true, 0)
        fragment.clickRow("keyFingerprintSwitch")
        assertFalse(switch("keyFingerprintSwitch")!!.isChecked)
        assertEquals("请先设置系统指纹", ShadowToast.getTextOfLatestToast())
        fingerprintReader(false, 0)
        val noReader = Robolectric.buildActivity(SettingSafeActivity::class.java).setup().get().getFragment()!!
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(noReader.findPreference<Preference>("keyFingerprintSwitch"))
    }
}
