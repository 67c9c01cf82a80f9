/*
 * Opens each AI settings screen from home and checks the split between free and PRO features. The
 * switch inside a row saves its setting for anyone. Tapping the row to change its command shows a
 * PRO prompt, or, for a signed-in PRO member, opens the command editor. open takes the screen's
 * own start function, runs it against the home activity, and returns the started activity once the
 * looper is idle.
 */
package name.sydalia.think.ai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.DefaultAiCommand
import name.sydalia.think.R
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.app
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.rowView
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The AI batch, annotation, tag and title settings, and the command editor the batch settings open. */
@RunWith(RobolectricTestRunner::class)
class AiCommandSettingsTest {

    private val home by lazy { home() }

    private fun <A : BaseSettingActivity<*>> open(start: (Context) -> Unit): A {
        start(home)
        return startedActivity<A>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Returns the latest AlertDialog's title, which is where each screen names the PRO feature it
     * refused.
     */
    private fun proPromptTitle() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title.toString()

    @Test
    fun batchSwitchIsSavedAndItsCommandIsPro() {
        val screen = open<SettingAIBatchActivity>(SettingAIBatchActivity::launch)
        val fragment = screen.getFragment()!!
        // Clicking the x_switch widget inside the row toggles the setting by itself. Clicking the
        // row afterwards only brings up the PRO prompt and starts no activity.
        fragment.rowView("keyAiSwitch").findViewById<CompoundButton>(R.id.x_switch).performClick()
        assertTrue(AppSettings.get().aiBatchEnabled())
        fragment.clickRow("keyAiSwitch")
        assertEquals("AI 批处理", proPromptTitle())
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun aProMemberEditsTheBatchCommand() {
        signInPro()
        val screen = open<SettingAIBatchActivity>(SettingAIBatchActivity::launch)
        screen.getFragment()!!.clickRow("keyAiSwitch")
        // For a PRO member the row opens the command editor, filled with the CUSTOM default
        // command.
        val editor = startedActivity<AiCmdEditActivity>(screen)
        val command = editor.findViewById<EditText>(R.id.etCommand)
        val finish = editor.findViewById<Button>(R.id.btnFinish)
        assertEquals(AiActionType.CUSTOM.defaultCommand, command.text.toString())

        // Clear empties the command and disables Finish; paste takes the clipboard text; reset
        // restores the default. Pasting once more re-enables Finish, so the pasted command is what
        // gets saved.
        editor.findViewById<Button>(R.id.btnClear).performClick()
        assertFalse(finish.isEnabled)
        val clipboard = app().getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "列出要点：{{content}}"))
        shadowOf(editor).clickMenuItem(R.id.menu_paste)
        assertEquals("列出要点：{{content}}", command.text.toString())
        shadowOf(editor).clickMenuItem(R.id.menu_reset)
        assertEquals(AiActionType.CUSTOM.defaultCommand, command.text.toString())
        shadowOf(editor).clickMenuItem(R.id.menu_paste)
        assertTrue(finish.isEnabled)
        finish.performClick()

        // Finish stores the command where DefaultAiCommand reads it, shows a toast and closes the
        // editor.
        assertEquals("列出要点：{{content}}", DefaultAiCommand().getCmdContent())
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())
        assertTrue(editor.isFinishing)
    }

    @Test
    fun commentSwitchIsSavedAndItsCommandIsPro() {
        val fragment = open<SettingAICommentActivity>(SettingAICommentActivity::launch).getFragment()!!
        fragment.rowView("keyAiSwitch").findViewById<CompoundButton>(R.id.x_switch).performClick()
        assertTrue(AppSettings.get().aiCommentEnabled())
        fragment.clickRow("keyAiSwitch")
        assertEquals("AI 批注", proPromptTitle())
    }

    @Test
    fun tagCommandIsShownAndIsPro() {
        val fragment = open<SettingAITagActivity>(SettingAITagActivity::start).getFragment()!!
        // The tag and title rows show their action type's default command as the row summary.
        assertEquals(AiActionType.TAG.defaultCommand, fragment.findPreference<androidx.preference.Preference>("keyAiCommand")!!.summary)
        fragment.clickRow("keyAiCommand")
        assertEquals("AI 标签", proPromptTitle())
    }

    @Test
    fun titleCommandIsShownAndIsPro() {
        val screen = open<SettingAITitleActivity>(SettingAITitleActivity::start)
        val fragment = screen.getFragment()!!
        assertEquals(AiActionType.TITLE.defaultCommand, fragment.findPreference<androidx.preference.Preference>("keyAiCommand")!!.summary)
        fragment.clickRow("keyAiCommand")
        // The title screen reports the PRO limit in a Snackbar instead of a dialog. The Snackbar
        // is added asynchronously, so the test waits until its text view exists.
        waitUntil { screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        assertEquals("修改文字命令为 PRO 功能", screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString())
    }
}
