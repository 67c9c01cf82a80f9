/*
 * Covers helpers on XBlock. BlockVoiceStore keeps voice attachments in the extra JSON across a
 * save and a reload. clone keeps every field but replaces the content. createRestoreVersion takes
 * the given id, an empty title and a fresh updated time.
 */
package name.sydalia.think.entity

import kotlinx.coroutines.runBlocking
import name.sydalia.think.NoteRepository
import name.sydalia.think.app
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class NoteHelpersTest {

    @Test
    fun voiceRecordingsAreKeptInTheNotesExtraJson() {
        val note = XBlock(content = "会议")
        BlockVoiceStore.appendVoice(note, AttachmentVoice("/voice/1.m4a", 3000))
        BlockVoiceStore.appendVoice(note, AttachmentVoice("/voice/2.m4a", 1500))
        runBlocking { NoteRepository.saveBlock(note, false) }
        val stored = runBlocking { app().blockRepository().findById(note.blockId)!! }
        // The voices come back in the order they were appended.
        assertEquals(listOf("/voice/1.m4a", "/voice/2.m4a"), BlockVoiceStore.getVoices(stored).map { it.path })
        BlockVoiceStore.clearVoices(stored)
        assertFalse(BlockVoiceStore.hasVoices(stored))
        // Clearing the last voice leaves an empty JSON object, not an empty string.
        assertEquals("{}", stored.extra)
    }

    @Test
    fun aCloneKeepsTheNoteAndTakesTheNewText() {
        val note = XBlock(blockId = 5, title = "旧", content = "旧版", isTop = true, extra = "{}").apply { tagStringList = listOf("读书") }
        val copy = note.clone(newContent = "新版")
        assertEquals(listOf(5L, "旧", "新版", true, "{}", listOf("读书")),
            listOf(copy.blockId, copy.title, copy.content, copy.isTop, copy.extra, copy.tagStringList))
    }

    @Test
    fun aRestoreVersionTakesTheOriginalIdAndIsUpdatedNow() {
        val before = Date()
        val restore = XBlock(blockId = 9, content = "历史版本", updated = Date(0)).createRestoreVersion(42, "20240101")
        assertEquals(listOf(42L, "", "历史版本"), listOf(restore.blockId, restore.title, restore.content))
        // The result is compared with a time taken before the call, so any updated time not
        // earlier than that passes, whatever the Date(0) input was.
        assertTrue(!restore.updated!!.before(before))
    }
}
