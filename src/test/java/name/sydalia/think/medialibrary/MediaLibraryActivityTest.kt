/*
 * Tests the media library, which lists attachments read from the notes' imageJson resources in a
 * grid. It pages the grid, filters it by tab, limits it to one note's media when started for a
 * block, and opens that note on a tap. A long press opens a menu whose items show file info or
 * delete the attachment. Deleting rewrites the note's content and imageJson and removes the file
 * from disk.
 */
package name.sydalia.think.medialibrary

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.data.summary.dayMillis
import name.sydalia.think.home
import name.sydalia.think.insertRow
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaLibraryActivityTest {

    /**
     * Lazy, so the file is written only when a test first uses it. Its 2048 bytes show as "2 KB"
     * in the info dialog.
     */
    private val photo by lazy { File(app().filesDir, "photo.jpg").apply { writeBytes(ByteArray(2048)) } }

    /**
     * One resource entry of imageJson. The length is 0 in every entry, so the shown size is not
     * taken from this field.
     */
    private fun resource(src: String, mime: String) = """{"src":"$src","mimeType":"$mime","length":0}"""

    /**
     * The note has three resources (image, video, audio). The photo is also embedded in its
     * content as a markdown image, which deletion removes.
     */
    private fun insertNote(): Long = insertRow("block", "title" to "旅行", "published" to dayMillis(1),
        "content" to "海边 ![](${photo.path}) 录音",
        "imageJson" to "[${resource(photo.path, "image/jpeg")},${resource("/sdcard/v.mp4", "video/mp4")},${resource("/sdcard/r.m4a", "audio/mp4")}]")

    private fun open(): MediaLibraryActivity {
        MediaLibraryActivity.start(home())
        return startedActivity(home())
    }

    private fun openOnANote(): Pair<Long, MediaLibraryActivity> {
        val id = insertNote()
        val activity = open()
        waitUntil { activity.grid().adapter?.itemCount == 3 }
        return id to activity
    }

    /**
     * The grid is measured and laid out by hand at 480 × 300, so view holders exist for the first
     * items. Each call lays it out again.
     */
    private fun MediaLibraryActivity.grid() = findViewById<RecyclerView>(R.id.recyclerView).apply {
        measure(0, 0)
        layout(0, 0, 480, 300)
    }

    /**
     * A long press on the first item, which is the photo, opens the options dialog returned here.
     */
    private fun MediaLibraryActivity.longPressFirst(): AlertDialog {
        grid().findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun showsTheMediaOfTheNotesByTabAndPage() {
        insertNote()
        // 34 more notes with one image each make 37 items. The first page shows 30, and scrolling
        // loads the remaining 7.
        repeat(34) { insertRow("block", "published" to dayMillis(2), "imageJson" to "[${resource("/sdcard/$it.jpg", "")}]") }
        val activity = open()
        val grid = activity.grid()
        waitUntil { grid.adapter?.itemCount == 30 }
        grid.scrollBy(0, 2000)
        waitUntil { grid.adapter?.itemCount == 37 }

        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        // Tab 2 narrows the grid to one item, and tab 3 has none, which shows the empty state.
        tabs.getTabAt(2)!!.select()
        waitUntil { grid.adapter?.itemCount == 1 }
        tabs.getTabAt(3)!!.select()
        waitUntil { activity.findViewById<View>(R.id.llEmptyState).visibility == View.VISIBLE }
        assertEquals("暂无附件文件", activity.findViewById<TextView>(R.id.tvEmptyTip).text)
    }

    @Test
    fun showsTheMediaOfOneNoteAndOpensIt() {
        // A second note's image must stay out of a grid started for one block, so only that note's
        // 3 items show.
        insertRow("block", "published" to dayMillis(0), "imageJson" to "[${resource("/sdcard/other.jpg", "")}]")
        val id = insertNote()
        MediaLibraryActivity.startForBlock(home(), id)
        val activity = startedActivity<MediaLibraryActivity>(home())
        waitUntil { activity.grid().adapter?.itemCount == 3 }
        activity.grid().findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // Tapping an item starts a screen carrying the note's block id.
        assertEquals(id, shadowOf(activity).nextStartedActivity.getLongExtra("extra_block_id", 0))
    }

    @Test
    fun showsTheInfoOfAnItem() {
        val (id, activity) = openOnANote()
        // Menu item 0 opens the info dialog. It lists the note id, the path and the file's size.
        shadowOf(activity.longPressFirst()).clickOnItem(0)
        val info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
        assertTrue(info, info.contains("笔记ID: $id") && info.contains("路径: ${photo.path}") && info.contains("文件大小: 2 KB"))
    }

    @Test
    fun deletesAnItemFromItsNoteAndTheDisk() {
        val (id, activity) = openOnANote()
        // Menu item 2 asks for confirmation, and the positive button deletes the photo.
        shadowOf(activity.longPressFirst()).clickOnItem(2)
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { activity.grid().adapter?.itemCount == 2 }

        val note = runBlocking { app().blockRepository().findById(id)!! }
        // Only the markdown image is cut out, so the spaces on both sides remain: "海边 " plus "
        // 录音".
        assertEquals("海边  录音", note.content)
        assertFalse(note.imageJson!!.contains(photo.path))
        assertFalse(photo.exists())
    }
}
