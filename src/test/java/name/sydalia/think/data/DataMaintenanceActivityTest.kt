/*
 * Exercises the data maintenance screen. Its flows start from a key after delays, so the screen
 * must be opened and idled past those delays. Each flow asks through an alert dialog, runs in the
 * background and reports the result by toast or dialog. The tests cover clearing sync state,
 * moving outside files into app storage and repairing file access through a picked document tree.
 * Notes are built directly through the DAO with the resource paths each case needs. A small
 * content provider stands in for the document tree.
 */
package name.sydalia.think.data

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import android.widget.CheckBox
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import kotlinx.coroutines.runBlocking
import name.sydalia.think.CloudConfig
import name.sydalia.think.NoteRepository
import name.sydalia.think.StorageSettings
import name.sydalia.think.app
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.sync.queue.SyncQueueManager
import name.sydalia.think.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Date

/** Opens the maintenance screen as the data center does, with the flow of [key] (started after its delays). */
fun openMaintenance(key: String = ""): DataMaintenanceActivity {
    // The flow's dialog is only shown after its delays, so callers find it waiting once these 1200
    // ms of main-looper time have run.
    val home = home()
    DataMaintenanceActivity.start(home, key)
    val screen = startedActivity<DataMaintenanceActivity>(home)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
    return screen
}

@RunWith(RobolectricTestRunner::class)
class DataMaintenanceActivityTest {

    /**
     * This is a getter, so every use fetches the DAO from the current database again.
     */
    private val dao get() = app().database().blockDao()

    /** Robolectric keeps WorkManager's static instance across tests: the one this test set up goes. */
    @After
    fun dropWorkManager() = WorkManagerImpl.setDelegate(null)

    /**
     * setup runs before the sources are written. Every source shares the same remoteUrl, and the
     * id returned by insert is written back into the block.
     */
    private fun note(vararg sources: String, remoteUrl: String? = null, setup: XBlock.() -> Unit = {}) = runBlocking {
        val block = NoteRepository.createBlock("n", Date(), Date()).apply(setup)
        block.imageJson = ResourceJsonConverter.toJson(sources.map { XResourceInfo(it).apply { this.remoteUrl = remoteUrl } })
        block.blockId = dao.insert(block)
        block.blockId
    }

    private fun sources(blockId: Long) = runBlocking { dao.findById(blockId)!!.resourceList }

    private fun dialogText() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @Test
    fun clearingTheSyncStatusGivesIdsDropsMarksAndQueueAndOptionallyImagePaths() {
        // Only this note has a remote etag and mtime, and its noteId is emptied so the reset must
        // fill one in.
        val synced = note("images/a.png") { remoteEtag = "e"; remoteMtime = 1L; noteId = "" }
        val uploaded = note("images/b.png", remoteUrl = "notes/b.png")
        // One queued entry checks that the reset also empties the sync queue.
        runBlocking { SyncQueueManager.getInstance().enqueue("x", "update") }
        openMaintenance(DataMaintenanceActivity.KEY_CLEAR_SYNC_STATUS)
        // The dialog's view is a checkbox. Ticking it adds the reset of image paths, which clears
        // remoteUrl on the second note.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).view.let { it as CheckBox }.isChecked = true
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        // Each count is 1: one note had sync marks, one had no noteId and one image had a remote
        // path.
        assertEquals("已清除 1 条笔记的同步标记，补全 1 条 noteId，重置 1 条图片路径", ShadowToast.getTextOfLatestToast())
        runBlocking {
            assertEquals(2, dao.getUnsynced().size)
            // The filled-in noteId is a 36-character id.
            assertEquals(36, dao.findById(synced)!!.noteId.length)
            assertEquals(0, SyncQueueManager.getInstance().getPendingCount())
        }
        assertNull(sources(uploaded).single().remoteUrl)
    }

    @Test
    fun clearingTheSyncStatusReportsItsResultAfterTheScreenIsLeft() {
        // The note has no sync marks and an empty noteId. The checkbox is left unticked, so the
        // toast reports 0 marks, 1 noteId and no image-path part.
        val blockId = note("images/a.png") { noteId = "" }
        val home = home()
        DataMaintenanceActivity.start(home, DataMaintenanceActivity.KEY_CLEAR_SYNC_STATUS)
        val screen = Robolectric.buildActivity(DataMaintenanceActivity::class.java, shadowOf(home).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        // the reset's writes wait for this transaction, until the screen is gone
        val db = app().database().openHelper.writableDatabase
        db.beginTransaction()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The screen is destroyed before the transaction ends. The reset therefore finishes
        // without the activity, and its toast must still arrive.
        screen.pause().stop().destroy()
        db.endTransaction()
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("已清除 0 条笔记的同步标记，补全 1 条 noteId", ShadowToast.getTextOfLatestToast())
        assertEquals(36, runBlocking { dao.findById(blockId)!!.noteId.length })
    }

    @Test
    fun migrateAndFixCopiesOutsideFilesIntoTheAppAndOffersToForgetTheSafFolder() {
        val outside = File(app().cacheDir, "outside/c.png").apply { parentFile!!.mkdirs(); writeText("png") }
        // The first source is an existing file outside app storage. The second path does not
        // exist, but a file with the same name exists under the app's images folder.
        val blockId = note(outside.path, "/gone/d.png")
        File(app().filesDir, "images/d.png").apply { parentFile!!.mkdirs(); writeText("d") }
        // Storing a SAF folder makes the flow start with the message about that folder.
        appPrefs().edit().putString(StorageSettings.Keys.safFolderKey(), "content://docs/tree/root").apply()
        // A WorkManager instance is installed for this test. dropWorkManager removes it
        // afterwards.
        Configuration.Builder().build().let {
            WorkManagerImpl.setDelegate(WorkManagerImpl(app(), it, WorkManagerTaskExecutor(it.taskExecutor)))
        }
        openMaintenance(DataMaintenanceActivity.KEY_MIGRATE_AND_FIX)
        assertEquals(app().getString(name.sydalia.think.R.string.data_maintenance_fix_msg_saf), dialogText())
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The first source is copied into the images folder as a migration. The missing one is
        // re-pointed at the same-named file as a fix.
        waitUntil { dialogText() == "已迁移 1 个文件，修复 1 个，失败 0 个" }
        val images = File(app().filesDir, "images")
        assertEquals(listOf(File(images, "c.png").path, File(images, "d.png").path), sources(blockId).map { it.src })
        assertEquals("png", File(images, "c.png").readText())
        // The positive button of the result dialog drops the saved SAF folder.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertNull(CloudConfig().safFolderUri)
    }

    @Test
    fun theSafFixPointsUnreadableFilesAtThePickedFolder() {
        val dir = File(app().filesDir, "picked/images").apply { mkdirs() }
        File(dir, "e.png").writeText("e")
        // The provider is registered under the docs authority used for the picked tree below.
        Robolectric.setupContentProvider(Docs::class.java, "docs")
        // The source points at a storage document that cannot be read.
        val blockId = note("content://com.android.externalstorage.documents/document/primary%3AinBox%2Fimages%2Fe.png")
        val screen = openMaintenance()
        screen.settingFragment!!.findPreference<androidx.preference.Preference>(DataMaintenanceActivity.KEY_SAF_PERMISSION_FIX)!!.performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val pick = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        val tree = DocumentsContract.buildTreeDocumentUri("docs", File(app().filesDir, "picked").path)
        // Returning the tree takes a persistable write permission on it. The unreadable source is
        // then re-pointed at the matching file inside that tree.
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
        waitUntil { dialogText() == "已修复 1 个文件的访问" }
        assertEquals(tree, app().contentResolver.persistedUriPermissions.single().uri)
        assertEquals(true, app().contentResolver.persistedUriPermissions.single().isWritePermission)
        // The provider's document ids are file paths, so the new src resolves to e.png under the
        // picked folder.
        assertEquals(File(dir, "e.png").path, DocumentsContract.getDocumentId(Uri.parse(sources(blockId).single().src)))
    }

    /** A folder of this test's files served as a SAF document tree; a document's id is its path. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor {
            // The URI's document id is used directly as a file path.
            val file = File(DocumentsContract.getDocumentId(uri))
            // When no projection is given, only the id column is returned.
            val columns = projection ?: arrayOf(Document.COLUMN_DOCUMENT_ID)
            return MatrixCursor(columns).apply {
                // A children query lists the folder's files. listFiles is asserted non-null, so
                // this expects a directory. Any other query returns one row for the document
                // itself.
                for (f in if (uri.lastPathSegment == "children") file.listFiles()!!.toList() else listOf(file)) {
                    addRow(columns.map {
                        when (it) {
                            Document.COLUMN_DISPLAY_NAME -> f.name
                            // Every column not named here, including the document id, gets the
                            // file path.
                            Document.COLUMN_MIME_TYPE -> if (f.isDirectory) Document.MIME_TYPE_DIR else "image/png"
                            else -> f.path
                        }
                    })
                }
            }
        }
        /**
         * Nothing else is supported: type and insert return null, and delete and update change no
         * rows.
         */
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
