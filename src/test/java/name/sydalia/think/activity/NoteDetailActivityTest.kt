/*
 * Tests how the note detail screen gets its note, either by id from the database or from an XBlock
 * passed in the intent. An unknown id toasts and closes, and id 0 closes at once.
 */
package name.sydalia.think.activity

import android.widget.TextView
import name.sydalia.think.R
import name.sydalia.think.home
import name.sydalia.think.entity.XBlock
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class NoteDetailActivityTest {

    /**
     * Lazy so home is built inside each test.
     */
    private val home by lazy { home() }

    /**
     * Nullable so a missing view reads as null instead of throwing while polling.
     */
    private fun NoteDetailActivity.text(id: Int): CharSequence? = findViewById<TextView>(id)?.text

    @Test
    fun opensTheNoteOfAnIdFromTheDatabase() {
        val id = insertRow("block", "title" to "周报", "content" to "本周完成了三件事")
        NoteDetailActivity.startById(home, id)
        val activity = startedActivity<NoteDetailActivity>(home)
        // The note loads off the main thread, so the title is polled.
        waitUntil { activity.text(R.id.tv_title) == "周报" }
        assertEquals("本周完成了三件事", activity.text(R.id.tv_content))
    }

    @Test
    fun opensAPassedNoteWithoutTheDatabase() {
        // No row has id 99, so the title and content can come only from the XBlock passed in.
        NoteDetailActivity.startWithBlock(home, XBlock(blockId = 99, title = "随手记", content = "买牛奶"))
        val activity = startedActivity<NoteDetailActivity>(home)
        waitUntil { activity.text(R.id.tv_content) == "买牛奶" }
        assertEquals("随手记", activity.text(R.id.tv_title))
    }

    @Test
    fun anUnknownIdToastsAndCloses() {
        // No row has this id; the screen toasts and finishes after the lookup.
        NoteDetailActivity.startById(home, 4242)
        val activity = startedActivity<NoteDetailActivity>(home)
        waitUntil { activity.isFinishing }
        assertEquals("笔记不存在", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun anIdOfZeroClosesAtOnce() {
        NoteDetailActivity.startById(home, 0)
        // Zero is turned away before any lookup, so the screen is already finishing after setup.
        assertTrue(startedActivity<NoteDetailActivity>(home).isFinishing)
    }
}
