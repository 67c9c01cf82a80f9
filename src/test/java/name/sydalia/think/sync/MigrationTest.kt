/*
 * Exercises note migration end to end. MigrationActivity scans for notes not yet uploaded and
 * hands the work to MigrationForegroundService. The service uploads to the cloud chosen by the
 * storage settings and reports back through broadcasts, toasts and notifications. Robolectric does
 * not run a started service by itself, so the tests take the start intent and drive the service
 * with buildService. Local WebDavServer and S3Server receive the uploads, and the tests read the
 * files those servers store.
 */
package name.sydalia.think.sync

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.NoteRepository
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.S3Server
import name.sydalia.think.WebDavServer
import name.sydalia.think.app
import name.sydalia.think.broadcasts
import name.sydalia.think.clickRow
import name.sydalia.think.data.DataMaintenanceActivity
import name.sydalia.think.data.openMaintenance
import name.sydalia.think.entity.S3Cfg
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.sync.migration.MigrationActivity
import name.sydalia.think.sync.migration.MigrationForegroundService
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class MigrationTest {

    /**
     * Creates one block per text stamped with the current time and inserts it, then writes the
     * returned row id back into blockId so later lookups find the row; runBlocking keeps the
     * inserts on the test thread.
     */
    private fun notes(vararg texts: String) = runBlocking {
        texts.map { NoteRepository.createBlock(it, Date(), Date()).apply { blockId = app().database().blockDao().insert(this) } }
    }

    private fun MigrationActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun withNoCloudTheScreenSaysSoAndItsButtonGoesBack() {
        val maintenance = openMaintenance(DataMaintenanceActivity.KEY_ADVANCED_DATA_MAINTENANCE)
        val screen = startedActivity<MigrationActivity>(maintenance)
        assertEquals("尚未配置云服务", screen.text(R.id.tv_cloud_info))
        val button = screen.findViewById<Button>(R.id.btn_start_migration)
        // Running the main looper's queued tasks sets the button's final state before it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        // With no cloud, the start button instead leads back to the data center and closes the
        // screen.
        assertTrue(button.isEnabled && button.text == "返回数据中心")
        button.performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun theUnsyncedNotesGoUpOneFileEachWithProgressAndResult() = WebDavServer().use { server ->
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
        CloudConfig().saveWebDavConfig(WebDavCfg(server.address, "u", "p"))
        val notes = notes("一", "二")
        val home = home()
        DataMaintenanceActivity.start(home)
        val maintenance = startedActivity<DataMaintenanceActivity>(home)
        // Idling lets the settings fragment finish building its rows before one of them is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle()
        maintenance.settingFragment!!.clickRow(DataMaintenanceActivity.KEY_DATA_MIGRATION)
        val screen = startedActivity<MigrationActivity>(maintenance)
        // The scan runs in the background; both new notes count as needing upload.
        waitUntil { screen.text(R.id.tv_scan_status) == "检测到 2 条笔记需要上传" }
        assertEquals("云服务: WebDAV", screen.text(R.id.tv_cloud_info))
        // Single-file mode is checked by default, and the service intent carries it as
        // SINGLE_FILE.
        assertEquals(R.id.rb_single_mode, screen.findViewById<RadioGroup>(R.id.rg_upload_mode).checkedRadioButtonId)

        screen.findViewById<Button>(R.id.btn_start_migration).performClick()
        // The start click only records a service start, so the test runs that intent itself, as
        // start id 1.
        val start = shadowOf(app()).nextStartedService
        assertEquals("SINGLE_FILE", start.getStringExtra(MigrationForegroundService.EXTRA_UPLOAD_MODE))
        Robolectric.buildService(MigrationForegroundService::class.java, start).create().startCommand(0, 1)
        waitUntil { ShadowToast.getTextOfLatestToast() == "上传完成！成功上传 2 条笔记" }
        // Progress reads uploaded over total; a later rescan finds nothing left to upload.
        assertEquals("2/2", screen.text(R.id.tv_progress))
        waitUntil { screen.text(R.id.tv_scan_status) == "所有笔记已同步，无需上传" }
        // In single mode each note becomes notes/<noteId>.md with the note's text as its content.
        assertEquals(listOf("一", "二"), notes.map { File(server.dir, "notes/${it.noteId}.md").readText() })
    }

    @Test
    fun theServiceUploadsAZipBatchToS3InTheBackgroundAndCanBeCancelled() = S3Server().use { server ->
        StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.S3.name)
        CloudSettings().saveS3Config(S3Cfg("ak", "sk", server.address, "notes", "us-east-1", true))
        val notes = notes("a", "b", "c")
        // Starts the service directly, without the screen; the cloud type travels as an extra.
        val intent = Intent(app(), MigrationForegroundService::class.java).setAction(MigrationForegroundService.ACTION_START)
            .putExtra(MigrationForegroundService.EXTRA_CLOUD_TYPE, "S3")
        val service = Robolectric.buildService(MigrationForegroundService::class.java, intent).create().startCommand(0, 1).get()
        val manager = shadowOf(app().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Waits for the completion broadcast; a progress broadcast must also have been sent, and
        // notification 1002 carries the result text.
        waitUntil { MigrationForegroundService.ACTION_COMPLETE in broadcasts() }
        assertTrue(MigrationForegroundService.ACTION_PROGRESS in broadcasts())
        assertEquals("✅ 迁移完成！成功上传 3 条笔记", manager.getNotification(1002).extras.getString("android.text"))
        // The service stops itself once it has finished.
        waitUntil { shadowOf(service).isStoppedBySelf }
        // In the default batch mode the three notes arrive as a single zip under notes/notes, with
        // one <noteId>.md entry each; both lists are sorted so entry order doesn't matter.
        val zip = File(server.dir, "notes/notes").listFiles()!!.single()
        assertEquals(notes.map { "${it.noteId}.md" }.sorted(), ZipFile(zip).use { z -> z.entries().toList().map { it.name }.sorted() })

        val again = Robolectric.buildService(MigrationForegroundService::class.java, intent).create().startCommand(0, 1)
        // A cancel delivered as the second start command stops the service and takes it out of the
        // foreground, and notification 1001 is removed.
        again.withIntent(Intent(MigrationForegroundService.ACTION_CANCEL)).startCommand(0, 2)
        assertTrue(shadowOf(again.get()).isStoppedBySelf && shadowOf(again.get()).isForegroundStopped)
        assertEquals(null, manager.getNotification(1001))
    }
}
