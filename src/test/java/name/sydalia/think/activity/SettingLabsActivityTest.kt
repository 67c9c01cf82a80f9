/*
 * Drives the Labs settings screen through the home screen's Labs entry and checks what its repair
 * rows and lab switch leave in the database, preferences, broadcasts and dialogs. Each test gets
 * its fragment from openLabs. The repair tests seed rows first, because a repair reads the tables
 * as they are when its row is clicked. They then wait for the closing toast before checking the
 * tables.
 */
package name.sydalia.think.activity

import android.os.Looper
import android.view.View
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.appPrefs
import name.sydalia.think.broadcasts
import name.sydalia.think.clickRow
import name.sydalia.think.column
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The labs as the main screen's Labs entry opens them. */
internal fun openLabs(): SettingLabsActivity.SettingFragment {
    val home = home()
    home.findViewById<View>(R.id.tvLabs).performClick()
    val labs = startedActivity<SettingLabsActivity>(home)
    // Idling runs the posted fragment work, so getFragment returns an attached fragment with its
    // preference rows bound.
    shadowOf(Looper.getMainLooper()).idle()
    return labs.getFragment() as SettingLabsActivity.SettingFragment
}

@RunWith(RobolectricTestRunner::class)
class SettingLabsActivityTest {

    private fun toastIs(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun reparsingTheNotesRebuildsTheirTagsAndTagRefs() {
        // This note has two tags, one of them nested, so the repair must also create the parent
        // tag work. The second note claims hasTag and has a ref to old, though its text has no
        // tag.
        val note = insertRow("block", "content" to "周会 #work/meeting #idea", "noteId" to "a")
        val plain = insertRow("block", "content" to "没有标签", "noteId" to "b", "hasTag" to true)
        insertRow("tag_ref", "tagId" to insertRow("tag", "name" to "old"), "blockId" to plain)
        openLabs().clickRow("fixTagBlock")
        // Two notes are scanned and two refs are written: idea and work/meeting, both for the
        // first note. The parent work gets a tag row but no ref. Waiting for the toast ensures the
        // repair has finished before the asserts.
        toastIs("修复完成，共处理 2 篇笔记，2 个标签关联")
        assertEquals(listOf("idea", "old", "work", "work/meeting"), column("SELECT name FROM tag ORDER BY name"))
        assertEquals(listOf("work"), column("SELECT p.name FROM tag t JOIN tag p ON t.parentId = p.tagId"))
        assertEquals(listOf("idea", "work/meeting"), column("SELECT name FROM tag_ref JOIN tag USING (tagId) WHERE blockId = ? ORDER BY name", note))
        // Rows come back in insert order, so hasTag follows the parsed text: 1 for the tagged note
        // and 0 for the plain one.
        assertEquals(listOf("1", "0"), column("SELECT hasTag FROM block ORDER BY blockId"))
        assertTrue("name.sydalia.action.tagChanged" in broadcasts())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun cleaningTheLinkRowsKeepsEveryDistinctRow() {
        // The two rows share blockId and title but differ in blockLinkId, so neither is a
        // duplicate and both must survive.
        insertRow("BlockLinkRef", "blockId" to 1L, "blockLinkId" to 2L, "blockLinkTitle" to "周报")
        insertRow("BlockLinkRef", "blockId" to 1L, "blockLinkId" to 3L, "blockLinkTitle" to "周报")
        openLabs().clickRow("fixBlockLinkRef")
        toastIs("没有发现重复的关联记录")
        assertEquals(listOf("2"), column("SELECT COUNT(*) FROM BlockLinkRef"))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theLabSwitchWarnsWhenTurnedOnAndAnnouncesEachChange() {
        val labs = openLabs()
        // Turning the switch on shows a notice and turning it off shows none, so two clicks leave
        // one dialog shown. Each change still sends its own settingsChanged broadcast.
        labs.clickRow("keyLabSwitch")
        assertTrue(appPrefs().getBoolean("keyLabSwitch", false))
        assertEquals("提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        labs.clickRow("keyLabSwitch")
        assertFalse(appPrefs().getBoolean("keyLabSwitch", true))
        assertEquals(1, ShadowAlertDialog.getShownDialogs().size)
        assertEquals(2, broadcasts().count { it == "name.sydalia.action.settingsChanged" })
    }
}
