/*
 * Exercises the display settings screen opened from home: jumping to a given row, saving list
 * choices and switches, and the effects each one triggers. Those effects are broadcasts, an app
 * restart, AppCompat night mode and locale, and the home editor's hint. open stores the started
 * activity in activity so tests can inspect what it launches. later moves the main looper's clock
 * forward to run work the screen posts with a delay.
 */
package name.sydalia.think.activity

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.Preference
import androidx.recyclerview.widget.LinearLayoutManager
import name.sydalia.think.AppHolder
import name.sydalia.think.R
import name.sydalia.think.appPrefs
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.main.MainActivity
import name.sydalia.think.pick
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingUIActivityTest {

    private val home by lazy { home() }
    private lateinit var activity: SettingUIActivity

    private fun open(key: String? = null): SettingUIActivity.SettingUIFragment {
        SettingUIActivity.start(home, key)
        activity = startedActivity(home)
        // Idling lets the fragment attach so getFragment returns it with its list built.
        shadowOf(Looper.getMainLooper()).idle()
        return activity.getFragment()!!
    }

    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun startsAtTheRowOfTheGivenKey() {
        val fragment = open("keySync")
        val rows = fragment.listView.layoutManager as LinearLayoutManager
        // The jump to keySync is not immediate: right after opening, the list still shows its
        // first row. Only after 700 ms of looper time has it scrolled far enough to show the final
        // row and hide the first.
        assertEquals(0, rows.findFirstVisibleItemPosition())
        later(700)
        assertEquals(fragment.listView.adapter!!.itemCount - 1, rows.findLastVisibleItemPosition())
        assertTrue(rows.findFirstVisibleItemPosition() > 0)
    }

    @Test
    fun themeModeAndLanguageAreSavedAndApplied() {
        val fragment = open()
        // The second theme entry stores LIGHT and switches AppCompat to MODE_NIGHT_NO at once. The
        // third language entry stores en and sets the application locales to match.
        fragment.pick("key_theme_mode", 1)
        assertEquals("LIGHT", appPrefs().getString("key_theme_mode", null))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        fragment.pick("key_language_mode", 2)
        assertEquals("en", appPrefs().getString("key_language_mode", null))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun customInputHintExplainsProThenSavesForProAndTheHomeEditorShowsIt() {
        val fragment = open()
        // Before sign-in the row only shows the PRO prompt. After signInPro it opens an input
        // dialog, and its positive button saves the text.
        fragment.clickRow("keyCustomInputHint")
        assertEquals("PRO 功能", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        signInPro()
        fun save(hint: String) {
            fragment.clickRow("keyCustomInputHint")
            (shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view as EditText).setText(hint)
            clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        }
        val editor = home.findViewById<EditText>(R.id.etInput)
        // The home editor shows the default hint until a custom one is saved. After a save and its
        // customInputAction broadcast, the editor shows the new hint. Saving an empty string
        // brings back the default.
        assertEquals("写点什么，#标签", editor.hint.toString())
        save("今天想到什么")
        assertEquals("今天想到什么", AppHolder.settings().getCustomInputHint())
        assertEquals("今天想到什么", fragment.findPreference<Preference>("keyCustomInputHint")!!.summary)
        assertTrue(AppHolder.customInputAction() in broadcasts())
        assertEquals("今天想到什么", editor.hint.toString())
        save("")
        assertEquals("写点什么，#标签", editor.hint.toString())
    }

    @Test
    fun heatmapDataRestartsTheAppAtHome() {
        open().pick("keyHeatmapList", 1)
        // The restart is posted with a delay, so 200 ms of looper time runs before the test looks
        // for it. The flags are masked to the two task flags because the intent may carry others.
        later(200)
        assertEquals("words", appPrefs().getString("keyHeatmapList", null))
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.flags and (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        assertEquals("已应用", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun displaySwitchesAreSavedAndBroadcast() {
        val fragment = open()
        // Hiding the heatmap also disables the heatmap data row and shows a notice.
        fragment.clickRow("keyHideHeatmap")
        assertTrue(appPrefs().getBoolean("keyHideHeatmap", false))
        assertFalse(fragment.findPreference<Preference>("keyHeatmapList")!!.isEnabled)
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        for (key in listOf("keyTip", "keyAvatar", "keyStatus")) fragment.clickRow(key)
        later(200)
        assertFalse(appPrefs().getBoolean("keyTip", true) || appPrefs().getBoolean("keyAvatar", true) || appPrefs().getBoolean("keyStatus", true))
        // The whole broadcast list is compared. Each switch must therefore send exactly one
        // broadcast, in the order the rows were clicked, and nothing else may be broadcast.
        val sent = listOf(AppHolder.heatmapAction(), AppHolder.tipAction(), "name.sydalia.action.updateAvatar", AppHolder.statusAction())
        assertEquals(sent, broadcasts())
    }

    @Test
    fun syncOptionIsSavedAndReloads() {
        open().pick("keySync", 1)
        assertEquals("manual", appPrefs().getString("keySync", null))
        assertEquals("已应用", ShadowToast.getTextOfLatestToast())
        assertTrue("name.sydalia.action.refreshHome" in broadcasts())
    }
}
