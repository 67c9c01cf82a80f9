/*
 * Robolectric tests of LocalBackupActivity, plus helpers that LiteBackupActivityTest reuses.
 * twoNotes seeds two block rows, the first pointing at an image file. pick answers the last picker
 * with a uri. restore drives DataListActivity through a tap, a confirm and the success toast. The
 * tests follow notes through packing into a chosen folder, restoring a zip, encrypted text
 * backups, WebDAV and the local backup list. Each step waits for the dialog or toast that ends the
 * background work before it reads files or the database. FileProvider caches its roots statically,
 * so each test clears them first.
 */
package name.sydalia.think.data.lite

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import androidx.preference.Preference
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.AppSettings
import name.sydalia.think.BackupRestorer
import name.sydalia.think.CloudConfig
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.StorageManager
import name.sydalia.think.WebDavServer
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.clipboardText
import name.sydalia.think.crashIn
import name.sydalia.think.data.export.DataListActivity
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.zip.ZipFile

/** Notes as they are in the database, oldest first. */
fun notes(): List<String?> = runBlocking { app().database().blockDao().getAllBlocks().map { it.content } }

/** Two notes, the first with an image in the app's files. */
fun twoNotes(): File {
    // The image is written under images/ in filesDir, and a pack later stores it under that
    // relative path, images/a.jpg.
    val image = File(app().filesDir, "images/a.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
    val json = ResourceJsonConverter.toJson(listOf(XResourceInfo(image.path)))
    // Published times of 1000 and 2000 fix the order of the two notes; only the first has an
    // imageJson and a tag in its text.
    insertRow("block", "content" to "first #a", "published" to 1000L, "imageJson" to json)
    insertRow("block", "content" to "second", "published" to 2000L)
    return image
}

/** Runs blocking database work off the main thread. */
fun <T> offMain(work: () -> T): T = runBlocking(Dispatchers.IO) { work() }

/**
 * Casts the latest dialog to the framework AlertDialog so tests can read its message or press its
 * buttons; it throws if the latest dialog is of another class.
 */
fun latestDialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

/** Answers the picker the screen started last with [uri]. */
fun Activity.pick(uri: Uri) {
    // The picker's own intent is passed back so the result reaches the request that started it,
    // with RESULT_OK and the uri as data.
    shadowOf(this).receiveResult(shadowOf(this).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** FileProvider keeps the roots of the first app it served; each test's app has other folders. */
fun fileProviderRootsOfThisTest() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/**
 * Takes the next intent off the screen's queue of started activities, so two calls return two
 * different intents.
 */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

/**
 * Picks "send" in the open backup dialog and leaves [screen] while the file is made, before the main thread runs
 * again; then lets it take what is handed back. Returns what escaped uncaught.
 */
fun leaveWhileTheFileToSendIsMade(screen: ActivityController<*>): Throwable? = crashIn {
    val mainLooper = shadowOf(Looper.getMainLooper())
    mainLooper.idle()
    (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
    // Only the next queued main-thread task runs after the click, so the screen is destroyed while
    // the file is still being made.
    mainLooper.runOneTask()
    screen.pause().stop().destroy()
    // For up to 10 s, the cache is polled every 10 ms for a backup zip that opens as a whole zip,
    // which shows the file is finished.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end && app().cacheDir.listFiles()!!.none { it.name.startsWith("inBox_backup_") && runCatching { ZipFile(it).close() }.isSuccess }) Thread.sleep(10)
    // The extra 300 ms give the background work time to post its result, and the final idle
    // delivers that result to the destroyed screen.
    Thread.sleep(300)
    mainLooper.idle()
}

@RunWith(RobolectricTestRunner::class)
class LocalBackupActivityTest {

    @Before
    fun forgetFileProviderRoots() = fileProviderRootsOfThisTest()

    private fun open(): LocalBackupActivity {
        val home = home()
        LocalBackupActivity.launch(home, "")
        return startedActivity<LocalBackupActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun LocalBackupActivity.click(key: String) = currentFragment()!!.clickRow(key)

    @Test
    fun packingPutsAllNotesAndTheirFilesIntoAZipInTheChosenFolderAndItsPathIsCopiedOrSent() {
        twoNotes()
        val screen = open()
        screen.click("packageToLocal")
        // The negative button asks for a folder, so the screen starts a document-tree picker; the
        // test answers it with a plain folder uri in the cache.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(screen).peekNextStartedActivityForResult().intent.action)
        val folder = File(app().cacheDir, "chosen").apply { mkdirs() }
        screen.pick(Uri.fromFile(folder))
        waitUntil { ShadowAlertDialog.getLatestDialog()?.isShowing == true }
        val zip = folder.listFiles()!!.single()
        // Here the message gives only the file name, while a pack into the Export folder gives the
        // whole path.
        assertEquals("笔记已打包至本地目录: ${zip.name}", shadowOf(latestDialog()).message)
        // The zip holds the notes as inBoxData.json and the image under its path relative to
        // filesDir.
        assertEquals(setOf("images/a.jpg", "inBoxData.json"), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        // Neutral copies the full path; positive sends the file through a chooser with a
        // FileProvider uri under cache/chosen.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL)
        assertEquals(zip.path, clipboardText())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val send = screen.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("content://name.sydalia.think.fileprovider/cache/chosen/${zip.name}", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
    }

    @Test
    fun restoringABackupZipBacksUpFirstThenReplacesAllNotesAndTheirFiles() {
        val image = twoNotes()
        // The zip is written off the main thread before the state changes. The notes are then
        // deleted, the image removed and a different note added, so a good restore must replace
        // that note and bring the image back.
        val zip = File(app().cacheDir, "made.zip").apply { offMain { outputStream().use { BackupRestorer(app()).write(it, false, true) } } }
        app().database().openHelper.writableDatabase.execSQL("DELETE FROM block")
        image.delete()
        insertRow("block", "content" to "written later", "published" to 3000L)

        val screen = open()
        // Each pick waits for the last-backup time to change, which shows the screen backs up
        // before asking for a file; it then confirms and answers the picker.
        fun pickBackup(file: File) {
            val backedUp = CloudConfig().getLastLocalBackup()
            screen.click("packageFromLocal")
            waitUntil { CloudConfig().getLastLocalBackup() != backedUp }
            clickDialogButton(AlertDialog.BUTTON_POSITIVE)
            screen.pick(Uri.fromFile(file))
        }
        // A text file without inBoxData fails with a toast and leaves the notes as they were.
        pickBackup(File(app().cacheDir, "note.txt").apply { writeText("no backup") })
        waitUntil { ShadowToast.getTextOfLatestToast() == "恢复失败，请检查 Document 中是否存在 inBoxData 文件" }
        assertEquals(listOf("written later"), notes())
        pickBackup(zip)
        waitUntil { ShadowToast.getTextOfLatestToast() == "数据已恢复成功" }
        assertEquals(listOf("first #a", "second"), notes())
        assertEquals("jpg", image.readText())
        val restored = runBlocking { app().database().blockDao().getAllBlocks()[0] }
        // The restored note's resource points at the original image path again.
        assertEquals(image.path, restored.resourceList.single().getAbsoluteLocalPath())
        // A restore sends the import, refreshHome and backup-action broadcasts.
        assertTrue(broadcasts().containsAll(listOf("name.sydalia.action.import", "name.sydalia.action.refreshHome", AppSettings.getBackupAction())))
    }

    @Test
    fun theNotesTextIsBackedUpEncryptedIntoTheBackupFolderOrHandedToAnotherApp() {
        twoNotes()
        val screen = open()
        screen.click("backupToLocal")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已备份至本地：") == true }
        // The backup dir holds one file, and its inBoxData.json must not contain the note text in
        // plain form; the row summary then shows the last backup time.
        val backup = File(StorageManager.getInstance().backupDir()!!).listFiles()!!.single()
        val data = ZipFile(backup).use { z -> z.getInputStream(z.getEntry("inBoxData.json")).readBytes() }
        assertFalse(String(data).contains("first"))
        assertTrue(screen.currentFragment()!!.findPreference<Preference>("backupToLocal")!!.summary!!.startsWith("最近备份于："))

        screen.click("backupToLocal")
        // The neutral button instead makes the backup in the cache and opens it through a chooser
        // wrapping a view intent on its FileProvider uri.
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL)
        waitUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val open = screen.started().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.data.toString().startsWith("content://name.sydalia.think.fileprovider/cache/inBox_backup_"))
    }

    @Test
    fun leavingWhileTheFileToSendIsMadeDoesNotCrash() {
        twoNotes()
        val home = home()
        LocalBackupActivity.launch(home, "")
        // As in the Lite screen's test, the screen runs in a controller so the helper can tear it
        // down mid-backup.
        val screen = Robolectric.buildActivity(LocalBackupActivity::class.java, home.started()).setup()
        shadowOf(Looper.getMainLooper()).idle()
        screen.get().click("backupToLocal")
        assertNull(leaveWhileTheFileToSendIsMade(screen))
    }

    @Test
    fun aWebDavBackupIsRefusedUntilWebDavIsSetAndThenRestoresFromTheServersList() {
        twoNotes()
        // With no config the row only shows a toast; a local WebDAV server is configured for the
        // rest of the test.
        open().click("backupToCloud")
        assertEquals("你还没有配置云盘，请先配置", ShadowToast.getTextOfLatestToast())

        // use closes the server at the end, even when an assertion fails.
        WebDavServer().use { server ->
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address, "u", "p"))
            val screen = open()
            screen.click("backupToCloud")
            clickDialogButton(AlertDialog.BUTTON_POSITIVE)
            waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("已备份至 WebDAV：backup/") == true }
            // The backup lands under backup/ in the server's folder. After the notes are deleted,
            // the WebDAV row lists it in DataListActivity for restoring.
            assertEquals(1, File(server.dir, "backup").listFiles()!!.size)
            app().database().openHelper.writableDatabase.execSQL("DELETE FROM block")

            screen.click("recoveryFromWebDav")
            val list = startedActivity<DataListActivity>(screen)
            restore(list)
            assertEquals(listOf("first #a", "second"), notes())
        }
    }

    @Test
    fun theLocalBackupsAreListedNewestFirstAndOneRestores() {
        twoNotes()
        val older = File(StorageManager.getInstance().backupDir()!!, "older.zip")
        // The first backup is renamed and dated 1,000,000 ms so it is the older one. The second is
        // made after one note is deleted, so it holds only the first note.
        offMain { BackupRestorer(app()).backupToLocal(false).renameTo(older) }
        older.setLastModified(1_000_000)
        app().database().openHelper.writableDatabase.execSQL("DELETE FROM block WHERE content = 'second'")
        val newer = offMain { BackupRestorer(app()).backupToLocal(false) }

        val screen = open()
        screen.click("recoveryFromLocal")
        val list = startedActivity<DataListActivity>(screen)
        waitUntil { list.findViewById<ListView>(android.R.id.list)?.adapter?.count == 2 }
        // Each item's first line is the backup's file name.
        val names = list.findViewById<ListView>(android.R.id.list).adapter.let { a -> (0..1).map { (a.getItem(it) as String).substringBefore('\n') } }
        // The list runs newest first, so index 1 is the older backup, and restoring it brings both
        // notes back.
        assertEquals(listOf(newer.name, "older.zip"), names)
        restore(list, index = 1)
        assertEquals(listOf("first #a", "second"), notes())
    }

    @Test
    fun theBackupListTurnedKeepsOneList() {
        offMain { BackupRestorer(app()).backupToLocal(false) }
        val screen = open()
        screen.click("recoveryFromLocal")
        // recreate rebuilds the list screen as on a configuration change; the container must still
        // hold one child, not a second list stacked on the first.
        val list = Robolectric.buildActivity(DataListActivity::class.java, screen.started()).setup().recreate().get()
        waitUntil { list.findViewById<ListView>(android.R.id.list)?.adapter?.count == 1 }
        assertEquals(1, list.findViewById<ViewGroup>(name.sydalia.think.R.id.flContainer).childCount)
    }
}

/** Taps the backup at [index] in the list screen, confirms, and waits for the restore. */
fun restore(list: DataListActivity, index: Int = 0) {
    // Waits until the adapter holds more than index items; the null-safe calls cover the list not
    // yet being inflated.
    waitUntil { (list.findViewById<ListView>(android.R.id.list)?.adapter?.count ?: 0) > index }
    val listView = list.findViewById<ListView>(android.R.id.list)
    // getView builds the row view passed to performItemClick, which runs the item click listener
    // for that position.
    listView.performItemClick(listView.adapter.getView(index, null, listView), index, index.toLong())
    clickDialogButton(AlertDialog.BUTTON_POSITIVE)
    waitUntil { ShadowToast.getTextOfLatestToast() == "数据已恢复成功" }
}
