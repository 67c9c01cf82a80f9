/*
 * Opens the AI settings hub from home, optionally with seeded abilities. It checks the ability
 * list (order, drag, delete, edit and add) and the rows for provider, configuration, guide and
 * personal memory. open adds one COMMENT ability per title, in order, before opening the screen,
 * so the list starts from what AutoTaskQueue holds. row, titles and pickPopupItem read views and
 * popup menus as a user would see them. row needs the view holder to be laid out and fails
 * otherwise.
 */
package name.sydalia.think.ai

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.AppHolder
import name.sydalia.think.AutoTaskQueue
import name.sydalia.think.R
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.clickDialogButton
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AiSettingActivityTest {

    private val home by lazy { home() }

    private fun open(vararg titles: String): AiSettingActivity {
        titles.forEach { AutoTaskQueue.add(AiAbility(AiAbility.generateId(), it, "", "概括：{{content}}", AiActionType.COMMENT)) }
        home.findViewById<View>(R.id.tvAiSetting).performClick()
        return startedActivity<AiSettingActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun AiSettingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AiSettingActivity.row(position: Int) =
        findViewById<RecyclerView>(R.id.rvList).findViewHolderForAdapterPosition(position)!!.itemView

    private fun AiSettingActivity.titles(): List<String> {
        val list = findViewById<RecyclerView>(R.id.rvList)
        return (0 until list.adapter!!.itemCount).map { row(it).findViewById<TextView>(R.id.tvTitle).text.toString() }
    }

    /**
     * Calls the latest popup's click listener directly with the item found by id. It then idles so
     * any dialog or screen the choice posts has appeared.
     */
    private fun pickPopupItem(id: Int) {
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.findItem(id))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun listsTheAbilitiesAndDraggingSavesTheirOrder() {
        val screen = open("摘要", "翻译", "标签")
        assertEquals(listOf("摘要", "翻译", "标签"), screen.titles())
        val list = screen.findViewById<RecyclerView>(R.id.rvList)
        // ItemTouchHelper attaches itself to the list as an item decoration, so it is found there.
        // Its callback field is private, hence the reflection on mCallback.
        val helper = (0 until list.itemDecorationCount).map { list.getItemDecorationAt(it) }.filterIsInstance<ItemTouchHelper>().single()
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        // Moving the holder at position 2 onto position 1 swaps the last two entries. The new
        // order 摘要, 标签, 翻译 is already saved in AutoTaskQueue, with no drop event needed.
        callback.onMove(list, list.findViewHolderForAdapterPosition(2)!!, list.findViewHolderForAdapterPosition(1)!!)
        assertEquals(listOf("摘要", "标签", "翻译"), AutoTaskQueue.all().map { it.title })
    }

    @Test
    fun deletingAnAbilityAsksFirstThenRemovesIt() {
        val screen = open("摘要", "翻译")
        // Deleting goes through the row's overflow menu and a confirmation dialog. The ability
        // then leaves both the store and the list on screen.
        screen.row(0).findViewById<View>(R.id.ivMenuMore).performClick()
        pickPopupItem(R.id.action_delete)
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("翻译"), AutoTaskQueue.all().map { it.title })
        assertEquals(listOf("翻译"), screen.titles())
        assertEquals("已删除", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun tappingAnAbilityEditsItAndTheAddButtonOpensAnEmptyEditor() {
        val screen = open("摘要")
        screen.row(0).findViewById<View>(R.id.tvTitle).performClick()
        val edit = startedActivity<AddAiAbilityActivity>(screen)
        assertEquals("摘要", edit.findViewById<EditText>(R.id.etTitle).text.toString())
        // The editor's action bar title tells edit mode apart from add mode.
        assertEquals("编辑AI能力", edit.supportActionBar!!.title)
        screen.findViewById<View>(R.id.btnAddAIAbility).performClick()
        assertEquals("添加AI能力", startedActivity<AddAiAbilityActivity>(screen).supportActionBar!!.title)
    }

    @Test
    fun theChosenProviderIsSavedAndShown() {
        val screen = open()
        assertEquals("DeepSeek", screen.text(R.id.tvAIServiceStatus))
        screen.findViewById<View>(R.id.llAiService).performClick()
        // Popup items are picked by id here. Item 1 selects the provider stored as kimi and shown
        // as Kimi, replacing the DeepSeek default.
        pickPopupItem(1)
        assertEquals("kimi", AppHolder.cloudSettings().selectedAiType())
        assertEquals("Kimi", screen.text(R.id.tvAIServiceStatus))
    }

    @Test
    fun showsTheConfigStatusOpensTheConfigAndTheGuide() {
        val screen = open()
        assertEquals("尚未配置", screen.text(R.id.tvAIConfigStatus))
        screen.findViewById<View>(R.id.llAiConfig).performClick()
        // The config row opens SettingAIConfigActivity, and the guide menu item opens the
        // provider's guide page through ACTION_VIEW.
        assertEquals(SettingAIConfigActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        shadowOf(screen).clickMenuItem(R.id.menu_guide)
        val guide = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, guide.action)
        assertEquals("https://doc.example/inbox/deepseek.html", guide.dataString)
    }

    @Test
    fun thePersonalMemoryIsSavedTrimmedLimitedAndCanBeCleared() {
        val screen = open()
        assertEquals("未设置", screen.text(R.id.tvAIPersonalMemoryStatus))
        screen.findViewById<View>(R.id.llAiPersonalMemory).performClick()
        val input = ShadowAlertDialog.getLatestDialog().findViewById<EditText>(R.id.dialog_input)
        // The input stops at 1000 characters, so setting 1200 leaves 1000. Spaces around the text
        // are trimmed when it is saved.
        input.setText("字".repeat(1200))
        assertEquals(1000, input.length())
        input.setText("  我是中学语文老师  ")
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("我是中学语文老师", AppHolder.cloudSettings().personalMemory())
        assertEquals("已设置", screen.text(R.id.tvAIPersonalMemoryStatus))
        assertEquals("已保存", ShadowToast.getTextOfLatestToast())

        screen.findViewById<View>(R.id.llAiPersonalMemory).performClick()
        val dialog = ShadowAlertDialog.getLatestDialog() as AlertDialog
        assertEquals("我是中学语文老师", dialog.findViewById<EditText>(R.id.dialog_input).text.toString())
        // The neutral button empties the field without closing the dialog. The same dialog's
        // positive button then saves the empty value, which shows as not set.
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("", dialog.findViewById<EditText>(R.id.dialog_input).text.toString())
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("", AppHolder.cloudSettings().personalMemory())
        assertEquals("未设置", screen.text(R.id.tvAIPersonalMemoryStatus))
    }
}
