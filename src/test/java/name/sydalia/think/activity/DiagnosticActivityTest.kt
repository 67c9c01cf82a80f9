/*
 * Tests the diagnostic scan that compares the notes on a WebDAV cloud with those in the local
 * database. Without a cloud the scan fails with a toast. Against a local WebDavServer holding one
 * note file, with one unsynced local block, the report gives the cloud's file count and size. It
 * also lists the local note not yet uploaded and the file found only in the cloud, and the copy
 * button puts the report on the clipboard.
 */
package name.sydalia.think.activity

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.NoteRepository
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.WebDavServer
import name.sydalia.think.app
import name.sydalia.think.clipboardText
import name.sydalia.think.data.export.openFromDataCenter
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DiagnosticActivityTest {

    @Test
    fun theReportComparesTheCloudsNotesWithTheDevicesAndAFailureShowsItsMessage() {
        var screen = openFromDataCenter<DiagnosticActivity>("key_diagnostic")
        // The rescan button is enabled again when a scan ends, whether it succeeded or failed.
        waitUntil { screen.btnRescan.isEnabled }
        assertEquals("扫描失败: 尚未配置云盘", ShadowToast.getTextOfLatestToast())

        WebDavServer().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            // The config points at the test server, and the files are written under its directory,
            // in notes.
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address, "u", "p"))
            File(server.dir, "notes").mkdirs()
            // Three ASCII characters are three bytes, the size the report sums.
            File(server.dir, "notes/cloudonly.md").writeText("abc")
            // Inserted through the DAO and never uploaded, so the report lists it by its noteId.
            val local = runBlocking { NoteRepository.createBlock("x", Date(), Date()).also { app().database().blockDao().insert(it) } }
            screen.btnRescan.performClick()
            // The network scan gets a longer wait than the default ten seconds.
            waitUntil(30_000) { screen.llResult.visibility == View.VISIBLE }
            val report = screen.findViewById<TextView>(R.id.tvReport).text.toString()
            assertTrue(report, report.contains("云端笔记文件：1 个，共 3 字节") && report.contains("未上传到云端：1 条\n  ${local.noteId}"))
            // The cloud-only file is named without its .md extension.
            assertTrue(report.endsWith("仅在云端：1 个\n  cloudonly"))
            screen.btnCopyReport.performClick()
            assertEquals(report, clipboardText())
        }
    }
}
