/*
 * Runs each import row of the note import screen end to end. importedAfter clicks the row, accepts
 * a tip dialog if one shows and picks the files. It then waits for the result toast and returns
 * every block in the database. The tests cover text files tagged by name and dated by file time,
 * and zips tagged by folder with their extracted copies removed. They also cover JSON backups, a
 * diary export split into dated notes, and the source help's two buttons.
 */
package name.sydalia.think.data.cloud

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import name.sydalia.think.App
import name.sydalia.think.broadcasts
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.column
import name.sydalia.think.data.PickedFiles
import name.sydalia.think.data.PickedFiles.Companion.pick
import name.sydalia.think.entity.XBlock
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ImportNoteActivityTest {

    private fun open(): ImportNoteActivity {
        val home = home()
        ImportNoteActivity.launch(home)
        return startedActivity<ImportNoteActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /**
     * Reads straight from the block DAO in its own order, bypassing the screen.
     */
    private fun notes(): List<XBlock> = runBlocking { App.database.blockDao().getAllBlocks() }

    private fun importedAfter(toast: String, screen: ImportNoteActivity, row: String, vararg files: java.io.File): List<XBlock> {
        screen.currentFragment()!!.clickRow(row)
        // Only some rows show a tip first. The isShowing check avoids clicking a dialog left over
        // from earlier.
        if (ShadowAlertDialog.getLatestDialog()?.isShowing == true) clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        screen.pick(*files)
        waitUntil { ShadowToast.getTextOfLatestToast() == toast }
        return notes()
    }

    /**
     * Uses the same date format as the import, so an expected time parses the same way.
     */
    private val date = name.sydalia.think.data.cloud.sdf

    @Test
    fun pickedTextFilesBecomeNotesTaggedByNameAndDatedByFile() {
        val notes = importedAfter("导入完毕", open(), "importTextFile",
            PickedFiles.file("idea.v2.md", "第一条", 1_600_000_000_000), PickedFiles.file("plan.txt", "第二条"))
        // The tag is the file name up to the first dot: "idea.v2.md" gives #idea and "plan.txt"
        // gives #plan.
        assertEquals(listOf("第一条\n#idea", "第二条\n#plan"), notes.map { it.content })
        // The published time is the file's last-modified time.
        assertEquals(1_600_000_000_000, notes[0].published!!.time)
    }

    @Test
    fun aZipOfTextFilesBecomesNotesTaggedByFolderAndTheCopiesAreDeleted() {
        val screen = open()
        val zip = PickedFiles.zip("书摘/三体.md" to "给岁月以文明", "日记/a.log" to "晴", "图片/x.png" to "no")
        val notes = importedAfter("已导入2篇笔记", screen, "importZipFile", zip)
        // Each folder and the file's base name become separate tag lines. The .log file is kept
        // and the .png is not.
        assertEquals(setOf("给岁月以文明\n#书摘\n#三体", "晴\n#日记\n#a"), notes.map { it.content }.toSet())
        // Zip times keep only even seconds, so both sides are divided by 2000: 1_700_000_000_000 /
        // 2000 = 850_000_000.
        assertEquals(1_700_000_000_000 / 2000, notes[0].published!!.time / 2000)
        // The copies extracted into the cache are deleted after the import.
        assertEquals(false, java.io.File(screen.cacheDir, "zipImportFiles").exists())
        // The import is logged as an operation of type importZipBlock with a count, written
        // asynchronously.
        waitUntil { column("SELECT type || targetContent FROM action").firstOrNull() == "importZipBlock导入了2篇笔记" }
    }

    @Test
    fun aJsonBackupIsAddedAfterItsTip() {
        val screen = open()
        val json = """[{"content":"旧笔记 #书","published":1683327489000},{"content":"第二条"}]"""
        val notes = importedAfter("成功导入 2 条笔记", screen, "importJsonBackup", PickedFiles.file("backup.json", json))
        assertEquals(listOf("旧笔记 #书", "第二条"), notes.map { it.content })
        assertEquals(1683327489000, notes[0].published!!.time)
        // hasTag is set because the content holds a # tag.
        assertEquals(true, notes[0].hasTag)
        assertEquals(true, "name.sydalia.action.import" in broadcasts())

        // A JSON object instead of an array is refused with the format toast.
        importedAfter("数据格式异常，请检查", screen, "importJsonBackup", PickedFiles.file("bad.json", "{\"a\":1}"))
    }

    @Test
    fun aDiaryExportBecomesOneNotePerDatedEntry() {
        // The first line is the export's header. Each timestamp line starts an entry whose text is
        // the rest of that line plus the lines below it, with blank lines dropped.
        val text = "一本日记导出\n2024-01-01 08:30:00 新年\n第一天\n\n2024-01-02 21:00:00\n读书"
        val notes = importedAfter("导入一本日记完毕", open(), "importDiary", PickedFiles.file("diary.txt", text))
        assertEquals(listOf("新年\n第一天", "读书"), notes.map { it.content })
        // An entry's published time is its timestamp line, parsed with the same format.
        assertEquals(date.parse("2024-01-02 21:00:00"), notes[1].published)
    }

    @Test
    fun theSourceHelpShowsTheReaderTipAndOpensFlomo() {
        val screen = open()
        screen.currentFragment()!!.clickRow("importSourceHelp")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button leads on to the reader tip dialog.
        assertEquals("京东读书", shadowOf(ShadowAlertDialog.getLatestDialog() as AlertDialog).title)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)

        screen.currentFragment()!!.clickRow("importSourceHelp")
        // The negative button opens a browser VIEW intent for the address asserted below.
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE)
        val browser = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://v.flomoapp.com/mine/", browser.dataString)
    }
}
