/*
 * Drives the note-import screen under Robolectric. Each test starts the screen from the home
 * activity, clicks a preference row by its key and answers the file picker with a file built by
 * PickedFiles. It then checks the toasts, the notes table or the form the screen opened. Restoring
 * a backup zip replaces every note, but only after a confirm, and a bad zip leaves the notes
 * alone. Appending a JSON list needs Pro, and the timestamp, reading-app and other-app rows each
 * open the form with their own kind.
 */
package name.sydalia.think.data

import android.app.AlertDialog
import android.app.Dialog
import android.os.Looper
import android.view.View
import androidx.preference.Preference
import name.sydalia.think.BackupRestorer
import name.sydalia.think.app
import name.sydalia.think.data.lite.notes
import name.sydalia.think.data.lite.offMain
import name.sydalia.think.R
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.data.PickedFiles.Companion.pick
import name.sydalia.think.data.import_.openedForm
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.pick
import name.sydalia.think.signInPro
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteImportActivityTest {

    /**
     * Starts the screen the way the app does and takes the intent the home activity launched. It
     * then idles the main looper so the preference fragment is attached before any row is clicked.
     */
    private fun open(): NoteImportActivity {
        val home = home()
        NoteImportActivity.start(home)
        return startedActivity<NoteImportActivity>(home).also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun NoteImportActivity.click(key: String) = currentFragment()!!.clickRow(key)

    /**
     * Uses the same JSON list format the JSON import reads. Only the first entry carries a
     * published time, so both a dated and an undated entry are covered.
     */
    private val backup = """[{"content":"备份一","published":1643767200000},{"content":"备份二"}]"""

    @Test
    fun aBackupZipReplacesAllNotesAfterAConfirm() {
        insertRow("block", "content" to "备份一", "noteId" to "n1")
        insertRow("block", "content" to "备份二", "noteId" to "n2")
        // The backup is written while only the first two notes exist. The third note is added
        // afterwards, so it must be gone once the restore replaces everything.
        val zip = File(app().cacheDir, "backup.zip").apply { offMain { outputStream().use { BackupRestorer(app()).write(it, false, false) } } }
        insertRow("block", "content" to "备份后的笔记", "noteId" to "n3")
        val screen = open()
        screen.click("importFromInBoxData")
        screen.pick(zip)
        // The restore asks first; without the positive click nothing is replaced.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "数据已恢复成功" }
        assertEquals(listOf("备份一", "备份二"), notes())

        screen.click("importFromInBoxData")
        // A zip whose content is plain text must fail with the error toast and leave the restored
        // notes untouched.
        screen.pick(PickedFiles.file("bad.zip", "不是备份"))
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        waitUntil { ShadowToast.getTextOfLatestToast() == "恢复失败，请选择正确的备份文件" }
        assertEquals(listOf("备份一", "备份二"), notes())
    }

    @Test
    fun appendingAJsonBackupIsForMembersOnly() {
        // Without Pro the JSON row is absent from the fragment, so findPreference returns null.
        assertNull(open().currentFragment()!!.findPreference<Preference>("importFromInBoxJson"))

        signInPro()
        insertRow("block", "content" to "现有笔记", "noteId" to "n1")
        val screen = open()
        screen.click("importFromInBoxJson")
        screen.pick(PickedFiles.file("backup.json", backup))
        waitUntil { ShadowToast.getTextOfLatestToast() == "成功导入 2 条笔记" }
        // Appending keeps the existing note. sortedBy puts it first because false sorts before
        // true, and the stable sort leaves the two backup notes in file order.
        assertEquals(listOf("现有笔记", "备份一", "备份二"), notes().sortedBy { it != "现有笔记" })
    }

    @Test
    fun timestampWeChatAndOtherAppImportsOpenTheForm() {
        val screen = open()
        screen.click("importByTime")
        // The timestamp row opens a sheet with two buttons: one opens the form empty for pasting,
        // the other reads a picked file into the form.
        val sheet = ShadowDialog.getLatestDialog() as Dialog
        sheet.findViewById<View>(R.id.btTimePaste).performClick()
        assertEquals("TimeNote" to null, screen.openedForm())
        sheet.findViewById<View>(R.id.btTimeLocal).performClick()
        screen.pick(PickedFiles.file("t.txt", "2024-03-04 05:06:07 内容"))
        assertEquals("TimeNote" to "2024-03-04 05:06:07 内容", screen.openedForm())

        screen.click("importFromWeBook")
        assertEquals("WeBook" to null, screen.openedForm())
        // Chooses entry 0 of the other-apps list row.
        screen.currentFragment()!!.pick("importFromOther", 0)
        assertEquals("DuoKan" to null, screen.openedForm())
    }
}
