/*
 * Tests the fingerprint lock that covers the home screen when the fingerprint switch is on. A
 * matching finger finishes it and broadcasts the unlock event. Recreating it keeps a single
 * FingerLockFragment, and back finishes it and kills the process.
 */
package name.sydalia.think.activity

import android.hardware.fingerprint.FingerprintManager
import android.os.Looper
import android.os.Process
import name.sydalia.think.AppSettings
import name.sydalia.think.CloudSettings
import name.sydalia.think.FingerLockFragment
import name.sydalia.think.app
import name.sydalia.think.appPrefs
import name.sydalia.think.broadcasts
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowFingerprintManager
import org.robolectric.shadows.ShadowProcess

@RunWith(RobolectricTestRunner::class)
class PassFingerLockActivityTest {

    /**
     * Robolectric's shadow of the fingerprint service, used to report the hardware, the enrolled
     * prints and a successful read.
     */
    private val reader = Shadow.extract<ShadowFingerprintManager>(app().getSystemService(FingerprintManager::class.java))

    /**
     * With hardware present, one enrolled fingerprint and the switch on, building home starts the
     * lock, which is built from home's started intent.
     */
    private fun lockedHome(): PassFingerLockActivity {
        reader.setIsHardwareDetected(true)
        reader.setDefaultFingerprints(1)
        appPrefs().edit().putBoolean(CloudSettings.Keys.fingerprintSwitchKey(), true).apply()
        return startedActivity(home())
    }

    @Test
    fun aMatchingFingerOpensTheLock() {
        val lock = lockedHome()
        reader.authenticationSucceeds()
        // The success callback's work is posted; idling lets it finish the lock and broadcast.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(lock.isFinishing && AppSettings.unlockEvent() in broadcasts())
    }

    @Test
    fun aRotatedLockShowsOneFingerprintPrompt() {
        // Rebuilt from the lock's own intent, then recreated as after a rotation.
        val lock = Robolectric.buildActivity(PassFingerLockActivity::class.java, lockedHome().intent).setup().recreate().get()
        // The restored fragment must not be joined by a second one added on recreate.
        assertEquals(1, lock.supportFragmentManager.fragments.count { it is FingerLockFragment })
    }

    @Test
    fun backLeavesTheApp() {
        val lock = lockedHome()
        lock.onBackPressed()
        // ShadowProcess records the kill of this process instead of ending the test run.
        assertTrue(lock.isFinishing && ShadowProcess.wasKilled(Process.myPid()))
    }
}
