/*
 * Tests the repair tool for two-way links, opened from the labs screen. Each test writes notes and
 * BlockLinkRef rows, runs a local repair, then checks the counters, the note contents and the link
 * rows. The local pass follows a renamed target, rebuilds link rows from [[title]] text and drops
 * rows that point at missing notes. It also restores trashed targets and lists unresolved titles
 * as orphans. A cloud pass then imports orphan targets from WebDAV, and an orphan can also be tied
 * by hand to a note with another title.
 */
package name.sydalia.think.activity

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudStatus
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.WebDavServer
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.column
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FixBiLinkActivityTest {

    /**
     * Set by open and read by every helper after it.
     */
    private lateinit var screen: FixBiLinkActivity

    private fun text(id: Int) = screen.findViewById<TextView>(id).text.toString()

    /**
     * One string per link row: title, target id and isCustomTitle joined by >, sorted by title so
     * the order is fixed.
     */
    private fun links(source: Long) = column("SELECT blockLinkTitle || '>' || blockLinkId || '>' || isCustomTitle FROM BlockLinkRef WHERE blockId = ? ORDER BY blockLinkTitle", source)

    private fun open() {
        val labs = openLabs()
        labs.clickRow("fixBiLink")
        screen = startedActivity(labs.requireActivity())
    }

    /**
     * Toasts are reset so a later read sees only this run's. The fix button is disabled while
     * repairing and enabled again when done, and the wait relies on that.
     */
    private fun repair() {
        ShadowToast.reset()
        screen.findViewById<View>(R.id.btn_fix).performClick()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { screen.findViewById<View>(R.id.btn_fix).isEnabled }
    }

    @Test
    fun localRepairFollowsRenamesRebuildsRowsRescuesFromTheTrashAndListsOrphans() {
        // Links to a note that exists, a renamed one, a trashed one and a title no note has.
        val source = insertRow("block", "title" to "周记", "content" to "[[周报]] [[旧名]] [[回收]] [[不存在]]", "noteId" to "s")
        val report = insertRow("block", "title" to "周报", "noteId" to "r")
        val renamed = insertRow("block", "title" to "新名", "noteId" to "x")
        val trashed = insertRow("block", "title" to "回收", "noteId" to "t", "isRemoved" to true)
        // This row ties the text 旧名 to the note now titled 新名, which lets the repair follow the
        // rename.
        insertRow("BlockLinkRef", "blockId" to source, "blockLinkId" to renamed, "blockLinkTitle" to "旧名")
        // Points at id 99, which no row has, so the repair drops it.
        insertRow("BlockLinkRef", "blockId" to source, "blockLinkId" to 99L, "blockLinkTitle" to "删掉的")
        open()
        repair()
        // Three notes are scanned, not the trashed one. The counters show one rename, two rebuilt
        // rows, one rescued link with one note restored, and 不存在 as the only orphan.
        assertEquals(
            listOf("检查笔记：3 篇", "跟随改名：1 个链接", "重建关联：2 条", "救回：1 篇笔记的 1 个链接（从回收站恢复 1 篇）", "孤链：1 个", "失败：0 篇"),
            listOf(R.id.tv_scanned, R.id.tv_migrated, R.id.tv_rebuilt, R.id.tv_rescued, R.id.tv_orphan, R.id.tv_failed).map(::text)
        )
        // Following the rename rewrites the link text in the source note.
        assertEquals(listOf("[[周报]] [[新名]] [[回收]] [[不存在]]"), column("SELECT content FROM block WHERE blockId = ?", source))
        // The rows now match the links in the text that resolve; the row to 99 is gone and there
        // is none for the orphan.
        assertEquals(listOf("周报>$report>0", "回收>$trashed>0", "新名>$renamed>0"), links(source))
        // The rescued target is out of the trash.
        assertEquals(listOf("0"), column("SELECT isRemoved FROM block WHERE blockId = ?", trashed))
        assertEquals(1, screen.findViewById<RecyclerView>(R.id.rv_orphan).adapter!!.itemCount)
        // The cloud repair button shows because an orphan remains.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_cloud_repair).visibility)
    }

    @Test
    fun cloudRepairBringsBackTheNoteAnOrphanNames() {
        val source = insertRow("block", "title" to "周记", "content" to "见 [[方案]]", "noteId" to "s")
        open()
        repair()
        val cloud = screen.findViewById<View>(R.id.btn_cloud_repair)
        cloud.performClick()
        // Without a WebDAV or S3 config, cloud repair only toasts.
        assertEquals("请先配置云存储（WebDAV 或 S3）", ShadowToast.getTextOfLatestToast())
        WebDavServer().use { server ->
            File(server.dir, "inBox/notes").mkdirs()
            // The # heading on the first line gives the title 方案 that the orphan asks for; c2 has
            // no such title and is not imported.
            File(server.dir, "inBox/notes/c1.md").writeText("# 方案\n三步走")
            File(server.dir, "inBox/notes/c2.md").writeText("别的笔记")
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address + "inBox/", "u", "p"))
            cloud.performClick()
            // The orphan count dropping to zero marks the cloud pass as done.
            waitUntil { text(R.id.tv_orphan) == "孤链：0 个" }
        }
        assertEquals("云端找回 1 篇笔记，1 个孤链可重新关联，0 个仍找不到", ShadowToast.getTextOfLatestToast())
        // The imported note takes the file name as its noteId, the heading as its title and the
        // whole file as its content.
        val restored = column("SELECT blockId FROM block WHERE noteId = 'c1' AND title = '方案' AND content = ?", "# 方案\n三步走").single()
        assertEquals(listOf("方案>$restored>0"), links(source))
        // Only the source note and the one imported note exist.
        assertEquals(listOf("2"), column("SELECT COUNT(*) FROM block"))
    }

    @Test
    fun anOrphanIsRelinkedToTheChosenNoteUnderItsOwnText() {
        val source = insertRow("block", "title" to "周记", "content" to "按 [[项目计划]] 做", "noteId" to "s")
        // The title only starts with the link text, so the local pass leaves 项目计划 as an orphan.
        val plan = insertRow("block", "title" to "项目计划书", "content" to "第一步", "noteId" to "p")
        open()
        repair()
        val orphans = screen.findViewById<RecyclerView>(R.id.rv_orphan)
        waitUntil { orphans.findViewHolderForAdapterPosition(0) != null }
        orphans.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The dialog's candidates load after it shows, so the wait is for the single candidate,
        // the note 项目计划书.
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.listView?.adapter?.count == 1 }
        val list = ShadowAlertDialog.getLatestAlertDialog().listView
        list.performItemClick(list, 0, 0)
        waitUntil { ShadowToast.getTextOfLatestToast() == "已关联到「项目计划书」" }
        // The link keeps its own text as its title and is marked custom, with isCustomTitle 1.
        assertEquals(listOf("项目计划>$plan>1"), links(source))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The relinked orphan's row is shown activated.
        assertTrue(orphans.findViewHolderForAdapterPosition(0)!!.itemView.isActivated)
        repair()
        // A later repair leaves the custom link as it is and no longer counts it as an orphan.
        assertEquals(listOf("跟随改名：0 个链接", "孤链：0 个"), listOf(text(R.id.tv_migrated), text(R.id.tv_orphan)))
    }
}
