/*
 * Robolectric tests of LiteBackupActivity, the preference screen for packing notes into a zip,
 * restoring one, text backups and WebDAV. Each test first clears FileProvider's cached roots. The
 * tests use helpers from LocalBackupActivityTest in the same package, such as twoNotes, pick,
 * latestDialog and leaveWhileTheFileToSendIsMade. Packing and restoring run in the background, so
 * each step waits on the dialog or toast that ends it before checking files or the database.
 */
package name.sydalia.think.data.lite

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import name.sydalia.think.CloudConfig
import name.sydalia.think.StorageManager
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.data.export.DataListActivity
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiteBackupActivityTest {

    @Before
    fun forgetFileProviderRoots() = fileProviderRootsOfThisTest()

    private fun open(): LiteBackupActivity {
        val home = home()
        LiteBackupActivity.startActivity(home)
        return startedActivity<LiteBackupActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Rows are clicked by key on the screen's current preference fragment.
     */
    private fun LiteBackupActivity.click(key: String) = currentFragment!!.clickRow(key)

    @Test
    fun aPackInTheExportFolderIsSentAndRestoresIntoACleanApp() {
        twoNotes()
        val screen = open()
        screen.click("packageToLocal")
        // Confirming packs into the app's Export folder, so exactly one zip is expected there.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { shadowOf(latestDialog()).message?.startsWith("笔记已打包至本地目录: ") == true }
        val zip = File(app().filesDir, "Export").listFiles()!!.single()
        assertEquals("笔记已打包至本地目录: ${zip.path}", shadowOf(latestDialog()).message)
        // The result dialog's positive button hands the zip to other apps: a chooser wraps a send
        // intent whose stream is the FileProvider uri under files/Export.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val send = screen.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("content://name.sydalia.think.fileprovider/files/Export/${zip.name}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())

        // The block table is emptied so that only the restore can bring the notes back.
        app().database().openHelper.writableDatabase.execSQL("DELETE FROM block")
        screen.click("packageFromLocal")
        // The restore first makes a local backup, and once its time is recorded the confirmation
        // dialog is up and can be pressed.
        waitUntil { CloudConfig().getLastLocalBackup() > 0 }
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        screen.pick(Uri.fromFile(zip))
        waitUntil { ShadowToast.getTextOfLatestToast() == "数据已恢复成功" }
        assertEquals(listOf("first #a", "second"), notes())
        // A successful restore also sends the import broadcast.
        assertTrue(broadcasts().contains("name.sydalia.action.import"))
    }

    @Test
    fun theTextIsBackedUpLocallyWhileWebDavIsRefusedUntilSetAndTheBackupsAreBrowsed() {
        twoNotes()
        val screen = open()
        screen.click("backupToLocal")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已备份至本地：inBox_backup_") == true }
        assertEquals(1, File(StorageManager.getInstance().backupDir()!!).listFiles()!!.size)

        screen.click("backupToCloud")
        // Without a WebDAV config, the cloud backup row only shows a toast, and the WebDAV restore
        // row starts no screen.
        assertEquals("你还没有配置云盘，请先配置", ShadowToast.getTextOfLatestToast())
        screen.click("recoveryFromWebDav")
        assertNull(shadowOf(screen).nextStartedActivity)

        screen.click("recoveryFromLocal")
        // The local restore row opens DataListActivity with the flag extra set to true.
        assertTrue(startedActivity<DataListActivity>(screen).intent.getBooleanExtra("flag", false))
    }

    @Test
    fun leavingWhileTheFileToSendIsMadeDoesNotCrash() {
        twoNotes()
        val home = home()
        LiteBackupActivity.startActivity(home)
        // The screen is built from the intent that home started and driven through a controller,
        // so the helper can pause, stop and destroy it.
        val screen = Robolectric.buildActivity(LiteBackupActivity::class.java, home.started()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        screen.get().click("backupToLocal")
        assertNull(leaveWhileTheFileToSendIsMade(screen))
    }
}
