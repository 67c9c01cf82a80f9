/*
 * Drives the AI settings screen through Robolectric. Each test opens the screen from the home
 * activity and edits rows through their input dialogs. It then checks both the row summaries and
 * what the cloud settings store. Summaries fill in asynchronously, so the tests wait on them
 * before asserting or clicking.
 */
package name.sydalia.think.ai

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.preference.PreferenceGroup
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.AppHolder
import name.sydalia.think.R
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SettingAIConfigActivityTest {

    private val home by lazy { home() }
    private lateinit var screen: SettingAIConfigActivity

    /**
     * Launching only records the intent on home. startedActivity builds the screen from it, and
     * idling the main looper lets the fragment attach, so getFragment is non-null.
     */
    private fun open(): SettingAIConfigActivity.AiConfigFragment {
        SettingAIConfigActivity.launch(home)
        screen = startedActivity(home)
        shadowOf(Looper.getMainLooper()).idle()
        return screen.getFragment()!!
    }

    /**
     * The field is looked up again on every call, so after a rejected or neutral click it still
     * reads the dialog that stayed open.
     */
    private fun input() = ShadowAlertDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input)

    private fun enter(key: String, text: String, fragment: SettingAIConfigActivity.AiConfigFragment) {
        fragment.clickRow(key)
        input().setText(text)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun theKeyHostAndModelAreCheckedAndSaved() {
        val fragment = open()
        val key = fragment.findPreference<XPreferenceUI>("keyDeepSeekApiKey")!!
        // The key summary is filled in later, so the test waits for the unset-key text before it
        // checks the warning icon.
        waitUntil { key.summary == "请设置 Api Key" }
        assertNotNull(key.icon)
        assertEquals("https://api.deepseek.com/v1", fragment.findPreference<XPreferenceUI>("keyCustomHost")!!.summary)

        // The spaces around the key are trimmed before it is saved. The summary keeps the first
        // four and the last four of its 15 characters with eight stars between them, so the star
        // count does not match the seven hidden ones.
        enter("keyDeepSeekApiKey", " sk-abcdef123456 ", fragment)
        assertEquals("sk-a********3456", key.summary)
        assertNull(key.icon)
        assertEquals("sk-abcdef123456", AppHolder.cloudSettings().aiConfig()!!.apiToken)

        // A host without a scheme is rejected first, and one that contains the chat/completions
        // path is rejected next. Each rejection sets the field's error and leaves the dialog
        // showing.
        enter("keyCustomHost", "api.example.com/v1", fragment)
        assertEquals("Host 地址格式不正确", input().error)
        input().setText("https://ai.example.com/v1/chat/completions")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Host 地址不要包含 chat/completions ", input().error)
        assertTrue(ShadowAlertDialog.getLatestDialog().isShowing)
        // Neutral puts the default host back into the field without closing the dialog, so the
        // following positive click saves the newly typed host.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("https://api.deepseek.com/v1", input().text.toString())
        input().setText("https://ai.example.com/v1")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("https://ai.example.com/v1", AppHolder.cloudSettings().aiConfig()!!.aiHost)

        // The model row works the same way: neutral restores the default model name, and only a
        // positive click stores the value and updates the summary.
        fragment.clickRow("keyCustomModel")
        input().setText("qwen")
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("deepseek-v4-flash", input().text.toString())
        input().setText("qwen-max")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("qwen-max", AppHolder.cloudSettings().aiConfig()!!.aiModule)
        assertEquals("qwen-max", fragment.findPreference<XPreferenceUI>("keyCustomModel")!!.summary)
    }

    @Test
    fun helpExplainsTheSettingsAndTheGuideOpens() {
        val fragment = open()
        val list = fragment.listView
        // Clicking the category's title view, not a preference row, opens the help dialog.
        val position = (list.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition("categoryDeepSeek")
        waitUntil { fragment.findPreference<XPreferenceUI>("keyCustomModel")!!.summary != null }
        list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(android.R.id.title).performClick()
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("API Key"))

        shadowOf(screen).clickMenuItem(R.id.menu_guide)
        val guide = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertEquals("https://docs.example/inbox/ai_kimi.html", guide.dataString)
    }
}
