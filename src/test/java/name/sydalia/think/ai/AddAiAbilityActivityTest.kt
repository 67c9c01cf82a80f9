/*
 * Covers the AI ability editor in create and edit mode: choosing an action type, filling or
 * clearing the default command, inserting the content placeholder, enabling the confirm item, and
 * saving into AutoTaskQueue. open passes the ability to edit, or null for a new one. It idles so
 * the fields are filled before the test reads them.
 */
package name.sydalia.think.ai

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import name.sydalia.think.AutoTaskQueue
import name.sydalia.think.R
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.clickDialogButton
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AddAiAbilityActivityTest {

    private val home by lazy { home() }

    private fun open(ability: AiAbility?): AddAiAbilityActivity {
        AddAiAbilityActivity.start(home, ability)
        return startedActivity<AddAiAbilityActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The options menu as the action bar builds it. */
    private fun AddAiAbilityActivity.confirmItem() = RoboMenu(this).also { onCreateOptionsMenu(it) }.findItem(R.id.action_confirm)

    @Test
    fun createsACustomAbility() {
        val screen = open(null)
        val command = screen.findViewById<EditText>(R.id.etCommand)
        // The same MenuItem is checked after later edits, so the screen must keep the item it was
        // given and update its enabled state as the fields change. It starts disabled because the
        // command is empty.
        val confirm = screen.confirmItem()
        assertFalse(confirm.isEnabled)

        screen.findViewById<Spinner>(R.id.spinnerActionType).setSelection(AiActionType.TAG.ordinal)
        idle()
        assertEquals("AI 标签", screen.findViewById<EditText>(R.id.etTitle).text.toString())
        screen.findViewById<View>(R.id.tvDefault).performClick()
        assertEquals(AiActionType.TAG.defaultCommand, command.text.toString())
        screen.findViewById<View>(R.id.tvClear).performClick()
        // Clearing asks for confirmation first, and the empty command then disables confirm again.
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", command.text.toString())
        assertFalse(confirm.isEnabled)

        command.setText("只给出一个标签")
        command.setSelection(command.length())
        // The placeholder is inserted at the cursor, which setSelection placed at the end, with a
        // space before it. The saved command becomes the typed text plus " {{content}}".
        screen.findViewById<View>(R.id.tvInsertPlaceholder).performClick()
        assertTrue(confirm.isEnabled)
        shadowOf(screen).clickMenuItem(R.id.action_confirm)

        val saved = AutoTaskQueue.all().single()
        assertEquals("AI 标签", saved.title)
        assertEquals("只给出一个标签 {{content}}", saved.command)
        assertEquals(AiActionType.TAG, saved.actionType)
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun editsAnExistingAbility() {
        val ability = AiAbility(AiAbility.generateId(), "摘要", "", "概括：{{content}}", AiActionType.COMMENT)
        AutoTaskQueue.add(ability)
        val screen = open(ability)
        assertEquals(AiActionType.COMMENT.ordinal, screen.findViewById<Spinner>(R.id.spinnerActionType).selectedItemPosition)
        assertEquals("摘要", screen.findViewById<EditText>(R.id.etTitle).text.toString())
        // In edit mode, restoring the default command asks for confirmation first. In create mode
        // it applied at once.
        screen.findViewById<View>(R.id.tvDefault).performClick()
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        screen.findViewById<EditText>(R.id.etTitle).setText("批注")
        shadowOf(screen).clickMenuItem(R.id.action_confirm)

        // Saving an existing ability replaces it under the same id instead of adding a second
        // entry.
        val saved = AutoTaskQueue.all().single()
        assertEquals(ability.id, saved.id)
        assertEquals("批注", saved.title)
        assertEquals(AiActionType.COMMENT.defaultCommand, saved.command)
    }

    @Test
    fun anEmptyTitleOrCommandCannotBeSaved() {
        val screen = open(AiAbility(AiAbility.generateId(), "摘要", "", "概括：{{content}}", AiActionType.COMMENT))
        val confirm = screen.confirmItem()
        assertTrue(confirm.isEnabled)
        screen.findViewById<EditText>(R.id.etTitle).setText("")
        // Confirm depends on both fields: clearing either one disables it, and restoring the title
        // alone is not enough while the command is empty.
        assertFalse(confirm.isEnabled)
        screen.findViewById<EditText>(R.id.etTitle).setText("摘要")
        screen.findViewById<EditText>(R.id.etCommand).setText("")
        assertFalse(confirm.isEnabled)
    }
}
