/*
 * Drives InputVM directly against the app database under Robolectric. It checks how the editor's
 * title and text become a block event, how an active supplement sets the parent, and how title
 * splitting, voice and polish processing store content. It also checks how restoring a draft
 * resets the input state and which block ids are broadcast as updated. Work posted to the main
 * looper is flushed with idle() before LiveData values or rows are read.
 */
package name.sydalia.think.main.input

import android.os.Looper
import android.widget.EditText
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.Wrap
import name.sydalia.think.HistoryItem
import name.sydalia.think.ProcessScope
import name.sydalia.think.app
import name.sydalia.think.broadcastIntents
import name.sydalia.think.entity.XBlock
import name.sydalia.think.insertRow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InputVMTest {

    /**
     * JUnit builds a new test instance for each test method, so every test gets a fresh view
     * model.
     */
    private val vm = InputVM()
    private val dao get() = app().database().blockDao()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Collects the blockId of every update broadcast so far, in send order. The data extra is cast
     * to Wrap.ActionUpdate, so any other payload under this action fails the test.
     */
    private fun announced() = broadcastIntents().filter { it.action == "name.sydalia.action.blockUpdated" }
        .map { (it.getSerializableExtra("data") as Wrap.ActionUpdate).block.blockId }

    /**
     * Builds real title and KnifeText views and runs prepareBlock with an empty image list ("[]"),
     * the given quote and the given links. It then idles the looper so blockEvents holds the
     * result.
     */
    private fun prepare(text: String, quote: String = "", links: MutableList<Wrap.LinkBlock> = mutableListOf()) {
        val title = EditText(app()).apply { setText("标题") }
        val input = KnifeText(app()).apply { setText(text) }
        runBlocking { vm.prepareBlock(title, input, false, null, quote, "[]", links) }
        idle()
    }

    @Test
    fun prepareBlockBuildsTheNoteFromTheEditor() {
        val linked = insertRow("block", "title" to "周报", "noteId" to "n1")
        prepare("读 [[周报]] 与 https://a.b #work", quote = "> 引用\n")
        val event = vm.blockEvents.value!!
        assertEquals("标题", event.block.title)
        // The quote is put in front of the text unchanged, and the content ends with one extra
        // space after the last tag.
        assertEquals("> 引用\n读 [[周报]] 与 https://a.b #work ", event.block.content)
        assertEquals(listOf("#work"), event.tags)
        // The [[...]] reference resolves to the block inserted with the same title, so the event
        // links carry that block's id.
        assertEquals(listOf(linked), event.links.map { it.block.blockId })
        assertTrue(event.block.hasTag && event.block.hasLink)
        assertEquals("[]", event.block.imageJson)
    }

    @Test
    fun anActiveSupplementBecomesTheParent() {
        val parent = XBlock(blockId = 7, content = "原文")
        // Setting supplementState before prepare makes the built block's parentId the supplement
        // block's id, 7 here.
        vm.supplementState.value = InputVM.SupplementState(parent)
        prepare("批注")
        assertEquals(7L, vm.blockEvents.value!!.block.parentId)
    }

    @Test
    fun makeFirstLineTitleSavesTheSplitAndAnnounces() {
        val id = insertRow("block", "content" to "第一行\n其余", "noteId" to "n2")
        val block = runBlocking { dao.findById(id)!! }
        // The pair carries the block together with its first line and the rest. After saving, that
        // id must appear exactly once among the update broadcasts.
        runBlocking { vm.makeFirstLineTitle(block to ("第一行" to "其余"), block) }
        idle()
        val saved = runBlocking { dao.findById(id)!! }
        assertEquals("第一行" to "其余", saved.title to saved.content)
        assertEquals(listOf(id), announced())
    }

    @Test
    fun aVoiceNoteIsTranscribedPolishedAndSaved() {
        // Runs of whitespace collapse to one space and trailing blank lines are trimmed. The block
        // has no id, and the test reads it back at id 1.
        runBlocking { vm.processVoiceNote(XBlock(content = "  今天   去了公园 \n\n"), ProcessScope.voiceNote) }
        assertEquals("今天 去了公园", runBlocking { dao.findById(1) }!!.content)
    }

    @Test
    fun polishOnlySavesThePolishedText() {
        val id = insertRow("block", "content" to "旧", "noteId" to "n3")
        val block = XBlock(blockId = id, content = "要 \n\n  润色  的话")
        runBlocking { vm.processPolishOnly(block, ProcessScope.polishOnly) }
        // Blank lines collapse to a single newline with the spaces around it dropped, and the
        // inner double space becomes one, giving the expected text.
        assertEquals("要\n润色 的话", runBlocking { dao.findById(id) }!!.content)
    }

    @Test
    fun restoreDraftClearsTheInputAndShowsTheDraft() {
        vm.supplementState.value = InputVM.SupplementState(XBlock(blockId = 3))
        vm.mode = InputVM.Mode.supplement
        val draft = XBlock(content = "草稿")
        // With a supplement active and the mode set to supplement, restoring a draft must clear
        // both and publish the draft itself on events.
        vm.restoreDraft(HistoryItem(fileName = "draft-1"), draft)
        idle()
        assertNull(vm.supplementState.value)
        assertEquals(InputVM.Mode.normal, vm.mode)
        assertEquals(draft, vm.events.value)
    }

    @Test
    fun aChangedNoteIsAnnounced() {
        vm.notifyVoiceNoteChanged(XBlock(blockId = 5))
        assertEquals(listOf(5L), announced())
    }
}
