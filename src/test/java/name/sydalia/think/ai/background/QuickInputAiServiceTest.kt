/*
 * Runs the quick-input AI service against a local chat-completions stub and checks what it writes
 * back into a stored note. The run helper turns the intent recorded by start into a real service
 * instance, then waits for it to stop itself. After that it rereads the note from the repository.
 * The configuration and the manager reload must come before each run.
 */
package name.sydalia.think.ai.background

import kotlinx.coroutines.runBlocking
import name.sydalia.stub.ChatCompletionsStub
import name.sydalia.think.AiManager
import name.sydalia.think.AppHolder
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.ai.entity.XAiConfig
import name.sydalia.think.app
import name.sydalia.think.entity.XBlock
import name.sydalia.think.insertRow
import name.sydalia.think.tagsOf
import name.sydalia.think.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuickInputAiServiceTest {

    /**
     * This stub serves the answers and records each request body. It is closed after every test.
     */
    private val ai = ChatCompletionsStub()

    @After
    fun stop() = ai.close()

    private fun note(content: String = "周末去湖边散步。看到很多白鹭"): XBlock {
        // The note is inserted as a raw row and then read back, so the service receives the same
        // block the repository holds.
        val id = insertRow("block", "content" to content, "published" to 1_700_000_000_000L)
        return runBlocking { app().blockRepository().findById(id)!! }
    }

    /**
     * Each ability uses its type's name and default command with an empty third field.
     */
    private fun ability(type: AiActionType) = AiAbility(AiAbility.generateId(), type.abilityName, "", type.defaultCommand, type)

    /** Starts the service as QuickInputAiService.start asks Android to, and waits until it stops itself. */
    private fun run(block: XBlock, tasks: List<AiAbility>): XBlock {
        QuickInputAiService.start(app(), block, tasks)
        // Robolectric only records a started service, so the test builds it from that intent and
        // delivers startCommand itself.
        val service = Robolectric.buildService(QuickInputAiService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1).get()
        waitUntil { shadowOf(service).isStoppedBySelf }
        return runBlocking { app().blockRepository().findById(block.blockId)!! }
    }

    private fun configure(token: String) {
        AppHolder.cloudSettings().saveAiConfig(XAiConfig(token, ai.url, null))
        // The manager is reloaded so the saved token and stub URL take effect before the service
        // runs.
        AiManager.getInstance().reload()
    }

    @Test
    fun runsTheAbilitiesOnTheNoteAndWritesTheAnswersIntoIt() {
        configure("sk-test")
        AppHolder.cloudSettings().setPersonalMemory("我是观鸟爱好者")
        val block = note()
        // All three abilities run on one note: the title is set, the tag is appended on a new
        // line, and the comment becomes a child block row.
        val saved = run(block, listOf(ability(AiActionType.TITLE), ability(AiActionType.TAG), ability(AiActionType.COMMENT)))

        assertEquals("周末去湖边散步", saved.title)
        assertEquals("周末去湖边散步。看到很多白鹭\n#周末去湖边散步", saved.content)
        val comments = app().database().openHelper.readableDatabase.query("SELECT content FROM block WHERE parentId = ?", arrayOf(block.blockId))
        comments.use { assertEquals(listOf("周末去湖边散步"), generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()) }
        val request = ai.requests.first()
        assertEquals("deepseek-v4-flash", request.get("model").asString)
        // The personal memory is sent as the first message, ahead of the note, and the default
        // model is used.
        assertEquals("我是观鸟爱好者", request.getAsJsonArray("messages")[0].asJsonObject.get("content").asString)
    }

    @Test
    fun theTagAbilityAddsOnlyNewTagsWithTheirTagRows() {
        configure("sk-test")
        // The note already carries the first tag, so only the second is appended. Both tags end up
        // with tag rows.
        val saved = run(note("#周末 爬山"), listOf(ability(AiActionType.TAG)))
        assertEquals("#周末 爬山\n#爬山", saved.content)
        assertTrue(saved.hasTag)
        assertEquals(listOf("周末", "爬山"), tagsOf(saved.blockId))
    }

    @Test
    fun aRefusedRequestLeavesTheNoteAsItWasAndTheServiceStillStops() {
        // An empty token makes the request fail. The note stays unchanged, but the service still
        // stops itself, so run returns.
        configure("")
        val block = note()
        val saved = run(block, listOf(ability(AiActionType.TITLE)))
        assertEquals(null, saved.title)
        assertEquals(block.content, saved.content)
    }
}
