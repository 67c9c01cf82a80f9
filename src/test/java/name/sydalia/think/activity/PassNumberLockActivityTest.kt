/*
 * Tests the number lock in two modes. When setting a password, it is entered twice until both
 * entries match, then saved to CloudSettings. When checking one, the lock covers home while the
 * password switch is on and opens on the stored digits.
 */
package name.sydalia.think.activity

import android.view.View
import android.widget.TextView
import name.sydalia.think.AppSettings
import name.sydalia.think.CloudSettings
import name.sydalia.think.R
import name.sydalia.think.appPrefs
import name.sydalia.think.broadcasts
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PassNumberLockActivityTest {

    /**
     * Each key is found by a view tag equal to its digit and tapped once per character.
     */
    private fun PassNumberLockActivity.type(digits: String) =
        digits.forEach { window.decorView.findViewWithTag<View>(it.toString()).performClick() }

    private fun PassNumberLockActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun aPasswordIsEnteredTwiceAndAMismatchIsShown() {
        val home = home()
        PassNumberLockActivity.startSet(home)
        val lock = startedActivity<PassNumberLockActivity>(home)
        lock.type("1357")
        // Four digits end the first entry, and the screen asks for it again.
        assertEquals("再次输入数字密码", lock.text(R.id.tvTitle))
        lock.type("1358")
        assertEquals("两次密码不一致，请重新输入", lock.text(R.id.tvTip))
        // A mismatch keeps the first entry: typing 1357 once more matches it, and the password is
        // saved.
        lock.type("1357")
        assertEquals("1357", CloudSettings().getPassword())
        assertEquals("密码已设置", ShadowToast.getTextOfLatestToast())
        assertTrue(lock.isFinishing)
    }

    @Test
    fun theLockCoversHomeAndOpensOnTheRightPassword() {
        // A stored password and the switch turned on make home start the lock.
        CloudSettings().savePassword("2580")
        appPrefs().edit().putBoolean(CloudSettings.Keys.passwordSwitchKey(), true).apply()
        val home = home()
        val lock = startedActivity<PassNumberLockActivity>(home)
        assertEquals("请输入密码", lock.text(R.id.tvTitle))
        lock.type("2581")
        // A wrong four-digit entry shows the tip and clears the input.
        assertEquals("密码验证不通过，请重试" to "", lock.text(R.id.tvTip) to lock.getInputPass().toString())
        lock.type("25805")
        // The lock opens on the fourth digit, 2580, so the fifth tap never reaches the input.
        assertEquals("2580", lock.getInputPass().toString())
        assertTrue(lock.isFinishing && AppSettings.lockState() in broadcasts())
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // A home built after unlocking starts no lock.
        assertNull(shadowOf(home()).nextStartedActivity)
    }
}
