/*
 * Covers the "more import" data screen. It signs in a Pro account unless told not to and starts
 * the screen from home. It then checks the WebDAV row's status and link, the sign-in rule for
 * imports, and the timestamp sheet. It also covers a picked file that arrives after the screen is
 * gone, zip import with its preview, and JSON append. The lifecycle controller is kept where a
 * test must pause, resume or destroy the screen.
 */
package name.sydalia.think.data.cloud

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.preference.Preference
import name.sydalia.account.entity.AccountSession
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.crashIn
import name.sydalia.think.data.PickedFiles
import name.sydalia.think.data.PickedFiles.Companion.pick
import name.sydalia.think.data.WebDavCfgActivity
import name.sydalia.think.data.import_.openedForm
import name.sydalia.think.data.lite.notes
import name.sydalia.think.data.lite.pick
import name.sydalia.think.home
import name.sydalia.think.pick
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.PipedInputStream
import java.io.PipedOutputStream

@RunWith(RobolectricTestRunner::class)
class DataMoreActivityTest {

    /**
     * Returns the ActivityController built from the intent home started, so tests can drive the
     * lifecycle; idling lets the fragment attach.
     */
    private fun start(signedIn: Boolean = true) = run {
        if (signedIn) ProManager.instance().signIn(AccountSession(email = "a@b.cn"))
        val home = home()
        DataMoreActivity.start(home)
        Robolectric.buildActivity(DataMoreActivity::class.java, shadowOf(home).nextStartedActivity).setup()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun open(signedIn: Boolean = true): DataMoreActivity = start(signedIn).get()

    private fun DataMoreActivity.click(key: String) = getSettingFragment()!!.clickRow(key)

    @Test
    fun theWebDavRowShowsItsStatusOpensItsConfigAndItsCategoryTellsAboutIt() {
        val controller = start()
        val screen = controller.get()
        assertEquals("更多导入", screen.supportActionBar!!.title)
        val row = screen.getSettingFragment()!!.findPreference<Preference>("webDavConfig")!!
        assertEquals("未配置", row.summary)
        screen.click("webDavConfig")
        assertEquals(WebDavCfgActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        CloudConfig().saveWebDavConfig(WebDavCfg("http://127.0.0.1:1/dav/", "u", "p"))
        // Pausing and resuming makes the row reread the saved config, so its summary changes.
        controller.pause().resume()
        assertEquals("已配置", row.summary)

        val list = screen.getSettingFragment()!!.listView
        // Position 0 is the category header, and clicking its title opens the cloud drive info
        // dialog.
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(android.R.id.title).performClick()
        assertEquals("关于云盘", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
    }

    @Test
    fun importsNeedASignInButTheReadingAppsDoNot() {
        val screen = open(signedIn = false)
        // Without sign-in, the timestamp row only shows a toast and opens no sheet.
        screen.click("keyImportByTime")
        assertEquals("请先登录 inBox", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        // The reading-app rows open the form even without sign-in.
        screen.click("keyImportByWeChat")
        assertEquals("WeBook" to null, screen.openedForm())
        // Chooses index 1 of the other-apps list.
        screen.getSettingFragment()!!.pick("keyImportByOtherApp", 1)
        assertEquals("IReader" to null, screen.openedForm())
    }

    @Test
    fun timestampNotesArePastedInTheFormOrReadFromAFile() {
        val screen = open()
        screen.click("keyImportByTime")
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        sheet.findViewById<View>(R.id.btTimePaste).performClick()
        assertEquals("TimeNote" to null, screen.openedForm())

        sheet.findViewById<View>(R.id.btTimeLocal).performClick()
        screen.pick(PickedFiles.file("notes.txt", "2024-01-01 08:30:00 早安"))
        assertEquals("TimeNote" to "2024-01-01 08:30:00 早安", screen.openedForm())
    }

    @Test
    fun leavingWhileATimestampFileIsReadDoesNotCrash() {
        val controller = start()
        val screen = controller.get()
        screen.click("keyImportByTime")
        (ShadowDialog.getLatestDialog() as Dialog).findViewById<View>(R.id.btTimeLocal).performClick()
        // a file that arrives slowly, as from a cloud drive
        val arriving = PipedOutputStream()
        // The empty file gives the URI a provider row; the stream registered next replaces its
        // content.
        val uri = PickedFiles.uri(PickedFiles.file("slow.txt", ""))
        // Reads on this stream block until something is written to the piped output, so the import
        // is still waiting when the screen is destroyed.
        val stream = PipedInputStream(arriving)
        // Registered after uri(), so it takes the place of the empty file's stream.
        shadowOf(app().contentResolver).registerInputStreamSupplier(uri) { stream }
        screen.pick(uri)
        assertNull(crashIn {
            // The screen is destroyed before any data arrives. The write and close then let the
            // pending read finish, the sleep gives it time, and idling runs any main-thread work
            // it posted. None of this may throw.
            controller.pause().stop().destroy()
            arriving.use { it.write("2024-01-01 08:30:00 早安".toByteArray()) }
            Thread.sleep(500)
            shadowOf(Looper.getMainLooper()).idle()
        })
    }

    @Test
    fun aZipImportsItsTextFilesTaggedByFolderAfterAConfirm() {
        val screen = open()
        screen.click("keyImportByZip")
        // The zip import shows a confirm before it opens the picker.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // Text files are kept and the png is left out; a nested path becomes the note's tag.
        screen.pick(PickedFiles.zip("inbox/work/plan.md" to "计划", "todo.txt" to "待办", "a.png" to "x"))
        waitUntil { (ShadowAlertDialog.getLatestDialog() as AlertDialog?)?.isShowing == true }
        val lines = shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).message.lines()
        // The preview has one line per imported file: its name, two spaces, then tags joined from
        // its folders, empty for a top-level file. The set also holds an empty line from the
        // message.
        assertEquals(setOf("plan.md  #inbox#work", "todo.txt  ", ""), lines.toSet())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已导入2篇笔记" }
        // Each note is the file text, a newline, then the folder tag.
        assertEquals(setOf("计划\n#inbox#work", "待办\n"), notes().toSet())
    }

    @Test
    fun aJsonListOfNotesIsAppended() {
        val screen = open()
        screen.click("keyImportByJson")
        screen.pick(PickedFiles.file("list.json", """[{"content":"一"},{"content":"二 #标签"}]"""))
        waitUntil { ShadowToast.getTextOfLatestToast() == "成功导入 2 条笔记" }
        assertEquals(listOf("一", "二 #标签"), notes())
        // The import broadcast is sent once notes are added.
        assertEquals(true, "name.sydalia.action.import" in broadcasts())
    }
}
