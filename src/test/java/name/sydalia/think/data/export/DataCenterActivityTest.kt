/*
 * Robolectric tests of the data center screen. openDataCenter starts it from the home screen and
 * lets the main looper drain. openFromDataCenter clicks one preference row and returns the
 * activity that click started, and the other screen tests reuse it. The tests check that each row
 * key starts its own screen and that a storage key passed to launch goes past the center. They
 * also check when the migration hint row shows, what cache cleaning deletes and keeps, and that
 * packing to a local file ends in a dialog whose path is copied to the clipboard.
 */
package name.sydalia.think.data.export

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import name.sydalia.think.AppFiles
import name.sydalia.think.BackupViewModel
import name.sydalia.think.R
import name.sydalia.think.StorageSettings
import name.sydalia.think.activity.DiagnosticActivity
import name.sydalia.think.app
import name.sydalia.think.appPrefs
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clickRow
import name.sydalia.think.clipboardText
import name.sydalia.think.data.DataMaintenanceActivity
import name.sydalia.think.data.DataStorageActivity
import name.sydalia.think.data.OperatorLogActivity
import name.sydalia.think.data.cloud.ImportNoteActivity
import name.sydalia.think.data.lite.LocalBackupActivity
import name.sydalia.think.data.summary.DataSummaryActivity
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The data center as the app opens it: DataCenterActivity.launch with a key. */
fun openDataCenter(key: String = ""): DataCenterActivity {
    val home = home()
    DataCenterActivity.launch(home, key)
    val center = startedActivity<DataCenterActivity>(home)
    // Idling runs the fragment's pending work, so getFragment and its preferences exist when the
    // caller looks them up.
    shadowOf(Looper.getMainLooper()).idle()
    return center
}

/** The screen that a row of the data center opens. */
fun <T : Activity> openFromDataCenter(key: String): T {
    val center = openDataCenter()
    // The row is clicked on the same center instance that openDataCenter waited for, and the
    // activity it started is returned as the caller's type.
    center.getFragment()!!.clickRow(key)
    return startedActivity(center)
}

@RunWith(RobolectricTestRunner::class)
class DataCenterActivityTest {

    @Test
    fun eachRowOpensItsScreenAndStorageKeysGoStraightToTheirScreens() {
        // Each key maps to the screen its row must start; the key is also the assertion message,
        // so a failure names the row.
        val rows = mapOf(
            "key_data_storage_sync" to DataStorageActivity::class, "key_advanced_data_maintenance" to DataMaintenanceActivity::class,
            "key_backup_restore" to LocalBackupActivity::class, "key_export_note" to ExportActivity::class,
            "key_import_data" to ImportNoteActivity::class, "key_data_statistics" to DataSummaryActivity::class,
            "key_operator_log" to OperatorLogActivity::class, "key_diagnostic" to DiagnosticActivity::class,
        )
        val center = openDataCenter()
        // nextStartedActivity takes each intent off the queue, so every row is checked against
        // only the intent its own click produced.
        for ((key, screen) in rows) {
            center.getFragment()!!.clickRow(key)
            assertEquals(key, screen.java.name, shadowOf(center).nextStartedActivity.component!!.className)
        }
        val fragment = center.getFragment()!!
        // With no storage preferences set, the storage row shows the local-storage summary and the
        // migration hint stays hidden; the next test sets the two preferences that show it.
        assertEquals(center.getString(R.string.data_storage_summary_local), fragment.findPreference<androidx.preference.Preference>("key_data_storage_sync")!!.summary)
        assertFalse(fragment.findPreference<androidx.preference.Preference>("safMigrationHint")!!.isVisible)

        val home = home()
        // With this key, launch starts the storage screen directly from the home activity, without
        // opening the data center.
        DataCenterActivity.launch(home, "categoryWebDav")
        assertEquals(DataStorageActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)

        // The first item is scrolled into view and bound before its title is tapped, because an
        // unbound position has no view holder; the tap opens the about-storage dialog.
        fragment.listView.scrollToPosition(0)
        waitUntil { fragment.listView.findViewHolderForAdapterPosition(0) != null }
        fragment.listView.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(android.R.id.title).performClick()
        assertEquals(center.getString(R.string.data_center_about_storage_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun theSafMigrationRowShowsForExternalStorageWithAFolder() {
        // Both the external-storage flag and a folder uri are set, which makes the hint row
        // visible.
        appPrefs().edit().putBoolean(StorageSettings.Keys.externalStorageKey(), true)
            .putString(StorageSettings.Keys.safFolderKey(), "content://tree/notes").apply()
        assertTrue(openDataCenter().getFragment()!!.findPreference<androidx.preference.Preference>("safMigrationHint")!!.isVisible)
    }

    @Test
    fun cleaningKeepsTheNewestExportZipAndEmptiesTheCaches() {
        val export = File(AppFiles.instance().rootDir(), "Export").apply { mkdirs() }
        // Modification times of 100000, 200000 and 300000 ms make e3.zip the newest, so it is the
        // one zip that cleaning must keep.
        val zips = (1..3).map { File(export, "e$it.zip").apply { writeText("z"); setLastModified(it * 100_000L) } }
        // A backup zip and an empty folder in the cache dir must both be gone afterwards, so
        // cleaning removes folders as well as files.
        File(app().cacheDir, "inBox_backup_1.zip").writeText("b")
        File(app().cacheDir, "dir").mkdirs()
        openDataCenter().getFragment()!!.clickRow("key_clean_cache")
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        // The toast appears only after the cleaning work finishes, so waiting for it puts the file
        // checks after the deletion.
        waitUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(listOf(zips[2].name), export.list()!!.toList())
        assertEquals(0, app().cacheDir.list()!!.size)
        // The toast reports three export zips found and two deleted, which matches the three made
        // above and the one kept.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("清理完成：导出压缩包 3 个，删除 2 个"))
    }

    @Test
    fun aPackShowsItsPathWhichCanBeCopied() {
        val center = openDataCenter()
        // Packing is started through the activity's BackupViewModel directly, with no row click;
        // the result dialog then shows the file path.
        ViewModelProvider(center)[BackupViewModel::class.java].packageToLocal()
        waitUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        val message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        // The positive button copies the path, so the message must end with the clipboard text and
        // that file must not be empty.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val path = clipboardText()
        assertTrue(message.endsWith(path))
        assertTrue(File(path).length() > 0)
    }
}
