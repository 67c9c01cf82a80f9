/*
 * Runs QuickInputActivity end to end under Robolectric. Text arrives through a share or
 * process-text intent, and the send button saves it as block 1. Each test then checks one outcome:
 * the tag table, the operation log screen, a local HTTP server configured as the WebDAV endpoint,
 * the hand-off to the full editor, or the hash-tag suggestion popup. Sending finishes the activity
 * asynchronously, so tests wait on isFinishing or on a toast before reading the database.
 */
package name.sydalia.think.main.input

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import com.sun.net.httpserver.HttpServer
import io.github.mthli.knife.KnifeText
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.StorageSettings
import name.sydalia.think.ThinkApp
import name.sydalia.think.DialogType
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.column
import name.sydalia.think.data.OperatorLogActivity
import name.sydalia.think.data.export.openFromDataCenter
import name.sydalia.think.insertRow
import name.sydalia.think.tagsOf
import name.sydalia.think.main.MainActivity
import name.sydalia.think.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class QuickInputActivityTest {

    /**
     * setup() creates, starts and resumes the activity with the given intent and returns the live
     * instance.
     */
    private fun open(intent: Intent) = Robolectric.buildActivity(QuickInputActivity::class.java, intent).setup().get()

    private fun share(text: String) =
        open(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text))

    private val QuickInputActivity.editor get() = findViewById<KnifeText>(R.id.editText)

    private fun QuickInputActivity.send() = findViewById<View>(R.id.tvSend).performClick()

    /**
     * The tests read the first saved note at id 1.
     */
    private fun savedContent() = runBlocking { app().database().blockDao().findById(1) }

    /**
     * Turns sync on in the default preferences, selects WebDAV as the cloud type and saves the URL
     * with user u and password p, so that a send also uploads.
     */
    private fun cloud(url: String) {
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean(StorageSettings.Keys.syncSwitchKey(), true).commit()
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
        CloudConfig().saveWebDavConfig(WebDavCfg(url, "u", "p"))
    }

    @Test
    fun sharedTextIsSavedAsAQuickNote() {
        val activity = share("买牛奶")
        assertEquals("买牛奶", activity.editor.text.toString())
        activity.send()
        waitUntil { activity.isFinishing }
        assertEquals("买牛奶", savedContent()!!.content)
        // sourceMode records that the note came from the quick dialog.
        assertEquals(DialogType.quick, savedContent()!!.sourceMode)
    }

    @Test
    fun aQuickNoteGetsTheTagRowsOfItsText() {
        val activity = share("买菜 #家务")
        activity.send()
        waitUntil { activity.isFinishing }
        // The tag row's name is stored without the leading hash.
        assertEquals(listOf("家务"), tagsOf(1))
    }

    @Test
    fun aQuickNoteIsListedInTheOperationLog() {
        val activity = share("买菜")
        activity.send()
        waitUntil { activity.isFinishing }
        val log = openFromDataCenter<OperatorLogActivity>("key_operator_log")
        // A RecyclerView creates no children until it has a size, so it is laid out by hand at
        // 1000 by 2000 before its child views are read.
        val list = log.findViewById<RecyclerView>(R.id.rvList).apply { layout(0, 0, 1000, 2000) }
        waitUntil { list.adapter!!.itemCount == 1 && list.childCount == 1 }
        assertEquals("新增笔记", list.getChildAt(0).findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("买菜", list.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
    }

    @Test
    fun theInAppExtraWinsOverSelectedText() {
        val intent = Intent(Intent.ACTION_PROCESS_TEXT).putExtra(Intent.EXTRA_PROCESS_TEXT, "选中的字")
        // The intent carries both a process-text selection and the string extra, and the editor
        // shows the string extra.
        assertEquals("应用内", open(intent.putExtra("string", "应用内")).editor.text.toString())
    }

    @Test
    fun anEmptyEditorIsNotSent() {
        share("").send()
        // Sending an empty editor only shows the empty-input toast, so nothing needs to be waited
        // for.
        assertEquals(app().getString(R.string.toast_input_empty), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withCloudSyncOnTheNoteIsUploaded() {
        // Port 0 lets the system pick a free port. The handler records the raw request body and
        // answers 201 with no body (length -1).
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var uploaded = ""
        server.createContext("/") { exchange ->
            uploaded = exchange.requestBody.readBytes().decodeToString()
            exchange.sendResponseHeaders(201, -1)
            exchange.close()
        }
        server.start()
        cloud("http://127.0.0.1:${server.address.port}/notes")
        val activity = share("上传这条")
        activity.send()
        waitUntil { activity.isFinishing }
        server.stop(0)
        // The uploaded body is exactly the note's plain text.
        assertEquals("上传这条", uploaded)
    }

    @Test
    fun aFailedUploadKeepsTheScreenAndSaysSoAndAResendKeepsOneNote() {
        // The socket is closed as soon as its port is read, so nothing listens there and the
        // upload fails with a refused connection.
        val port = ServerSocket(0).use { it.localPort }
        cloud("http://127.0.0.1:$port")
        val activity = share("传不上去")
        activity.send()
        waitUntil { ShadowToast.getTextOfLatestToast() == "已保存，云同步失败，稍后重试" }
        // The note is already stored when the upload fails, the activity stays open, and the
        // progress bar is hidden again.
        assertFalse(activity.isFinishing)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.pbSend).visibility)
        assertEquals("传不上去", savedContent()!!.content)
        // a resend saves the same note again, not a copy
        activity.send()
        // The second send is awaited through either a second toast or the activity finishing, and
        // the block table must still hold exactly one row.
        waitUntil { ShadowToast.shownToastCount() == 2 || activity.isFinishing }
        assertEquals(listOf("1"), column("SELECT COUNT(*) FROM block"))
    }

    @Test
    fun fullEditorTakesTheTextUnlessADraftIsUnsaved() {
        // MainActivity is left paused with only whitespace in its input, which does not count as
        // an unsaved draft, so the full editor opens.
        Robolectric.buildActivity(MainActivity::class.java).setup().apply { get().findViewById<EditText>(R.id.etInput).setText("  ") }.pause()
        val activity = share("写长一点")
        activity.findViewById<View>(R.id.ivFull).performClick()
        // The full button starts MainActivity and passes the editor text in the string extra.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("写长一点", intent.getStringExtra("string"))

        // Once a history row with content exists, the same button only shows the save-draft-first
        // toast and keeps the quick screen open.
        insertRow("history", "fileName" to "draft", "content" to "没保存的草稿", "time" to 1L)
        val second = share("再写")
        second.findViewById<View>(R.id.ivFull).performClick()
        assertEquals(app().getString(R.string.toast_draft_save_first), ShadowToast.getTextOfLatestToast())
        assertFalse(second.isFinishing)
    }

    @Test
    fun typingAHashSuggestsTagsAndAPickInsertsIt() {
        insertRow("tag", "name" to "work")
        val activity = share("")
        // Suggestions come from ThinkApp.tags, so the test waits until the inserted tag has been
        // loaded there.
        waitUntil { ThinkApp.tags.names() == listOf("work") }
        activity.editor.setText("今天 #wo")
        // Putting the cursor at the end, after the partial tag, raises the suggestion popup.
        // Picking item 0 replaces the partial tag with the full one plus a trailing space.
        activity.editor.setSelection(activity.editor.length())
        val list = shadowOf(app()).latestPopupWindow.contentView as ListView
        list.performItemClick(list, 0, 0)
        assertEquals("今天 #work ", activity.editor.text.toString())
    }
}
