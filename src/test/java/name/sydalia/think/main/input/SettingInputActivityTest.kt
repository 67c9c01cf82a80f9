/*
 * Opens the input settings screens from the home activity and clicks preference rows by key. It
 * checks where each row leads and how a change reaches a QuickInputActivity that is already open.
 * Layout changes need Pro: without it the preference keeps its default and the pay screen starts.
 * With Pro, toolbar switches take effect once the looper idles, and a colour pick restarts into
 * MainActivity and kills the process.
 */
package name.sydalia.think.main.input

import android.content.Intent
import android.os.Looper
import android.os.Process
import name.sydalia.account.pay.PayActivity
import name.sydalia.think.R
import name.sydalia.think.appPrefs
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.main.MainActivity
import name.sydalia.think.pick
import name.sydalia.think.setting.ToolbarEditorActivity
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingInputActivityTest {

    /**
     * Created lazily, on the first launch of a settings screen in a test.
     */
    private val home by lazy { home() }

    private fun layoutSettings(): SettingInputLayoutActivity {
        SettingInputLayoutActivity.LAUNCHER.start(home)
        return startedActivity(home)
    }

    /**
     * Returns the class name of the next activity the given activity started, and fails if it
     * started none.
     */
    private fun nextStarted(activity: android.app.Activity) = shadowOf(activity).nextStartedActivity.component!!.className

    @Test
    fun theToolbarOrderRowOpensTheToolbarEditor() {
        // start is deprecated, hence the suppression on this call.
        @Suppress("DEPRECATION")
        SettingInputActivity.start(home)
        val activity = startedActivity<SettingInputActivity>(home)
        activity.getFragment()!!.clickRow("toolbarOrderEditor")
        assertEquals(ToolbarEditorActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun withoutProAChangeIsRefusedAndThePayScreenOpens() {
        val activity = layoutSettings()
        activity.getFragment()!!.clickRow("showTimeInToolbar")
        // The stored value stays at its default of true, so the click was refused.
        assertTrue(appPrefs().getBoolean("showTimeInToolbar", true))
        assertEquals(PayActivity::class.java.name, nextStarted(activity))
    }

    @Test
    fun withProToolbarButtonsChangeTheOpenToolbarAndTheColourRestarts() {
        signInPro()
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")
        val quick = Robolectric.buildActivity(QuickInputActivity::class.java, share).setup().get()
        // Reads the content descriptions of the toolbar's children each time it is called, so
        // later calls see changes.
        val tools = { quick.findViewById<android.view.ViewGroup>(R.id.llTools).let { l -> (0 until l.childCount).map { l.getChildAt(it).contentDescription } } }
        assertTrue("待办" in tools())
        val settings = layoutSettings()
        settings.getFragment()!!.clickRow("showCheckBoxInToolbar")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("待办" !in tools())
        settings.getFragment()!!.pick("keyHighlighterColor", 1)
        assertEquals("green", appPrefs().getString("keyHighlighterColor", null))
        // The restart only shows after the main looper is advanced by 300 ms. Then the started
        // activity and the killed process are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(MainActivity::class.java.name, nextStarted(settings))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }
}
