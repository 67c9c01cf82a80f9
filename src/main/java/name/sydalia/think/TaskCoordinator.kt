/*
 * Runs a list of AI abilities against one note, in order, on an IO coroutine, and reports how many
 * worked. Each task rereads the note, fills its prompt with the note's content and sends it to
 * AiManager. write then turns the answer into a title, a tag line or a child note, depending on
 * the action type. TaskNotifier keeps one notification that each step replaces, and parseAiTags
 * and withTagLine do the tag-line text work.
 */
package name.sydalia.think

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.entity.XBlock
import java.util.Date

/**
 * Runs AI abilities on one saved note, one after another, through the AI provider, and writes each answer into
 * the note: a title, tags at its end, or else an annotation under it.
 */
class TaskCoordinator(private val context: Context, private val notifier: TaskNotifier) {

    fun execute(blockId: Long, tasks: List<AiAbility>, onDone: (success: Int, failure: Int) -> Unit) {
        val dao = (context.applicationContext as App).blockRepository()
        // This scope belongs to no screen, so the loop is not cancelled when the caller goes away.
        CoroutineScope(Dispatchers.IO).launch {
            var success = 0
            for (task in tasks) {
                notifier.progress(task.title)
                try {
                    // The note is reread for every task so that each one sees what the task before
                    // it wrote. A missing note fails only that task.
                    val block = checkNotNull(dao.findById(blockId)) { "note $blockId not found" }
                    val prompt = task.getCmdContent().replace("{{content}}", block.content.orEmpty())
                    write(dao, block, task.actionType, AiManager.getInstance().chat(prompt).trim())
                    success++
                } catch (e: Exception) {
                    Logger.tag("TaskCoordinator").error("${task.title}: ${e.message}")
                }
            }
            notifier.done(success, tasks.size - success)
            // onDone runs on the main thread, so it may touch views. With an empty task list it
            // gets (0, 0).
            withContext(Dispatchers.Main) { onDone(success, tasks.size - success) }
        }
    }

    private suspend fun write(dao: BlockRepository, block: XBlock, type: AiActionType, answer: String) {
        when (type) {
            AiActionType.TITLE -> block.title = answer
            AiActionType.TAG -> {
                val has = MarkdownUtils.parseTags(block.content).map { it.removePrefix("#") }
                // Tags the note already has are subtracted, so only new ones are appended. If
                // parseTags finds "#x" in "a #x", the answer "#x, y" leaves [y], and the content
                // becomes "a #x\n#y".
                val tags = parseAiTags(answer) - has.toSet()
                if (tags.isNotEmpty()) block.content = withTagLine(block.content, tags)
                block.hasTag = has.isNotEmpty() || tags.isNotEmpty()
            }
            else -> {
                // Other action types leave the note as it is and add the answer as a new block
                // under it. The return skips the note's time update and save.
                dao.insertBlock(XBlock(content = answer, published = Date(), parentId = block.blockId))
                return
            }
        }
        block.updated = Date()
        NoteRepository.saveBlock(block)
    }
}

/** The notification that tells how the AI tasks of a note are going. */
class TaskNotifier(private val context: Context) {

    private val manager = context.getSystemService(NotificationManager::class.java)

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, so older versions post without one.
            manager.createNotificationChannel(NotificationChannel(CHANNEL, "AI 任务", NotificationManager.IMPORTANCE_LOW))
        }
    }

    fun progress(task: String) = show("正在执行：$task")

    fun done(success: Int, failure: Int) = show("AI 任务完成：成功 $success 个，失败 $failure 个")

    /**
     * Every message uses the same id, so each one replaces the last instead of stacking.
     */
    private fun show(text: String) = manager.notify(
        ID,
        NotificationCompat.Builder(context, CHANNEL).setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("AI").setContentText(text).build()
    )

    private companion object {
        const val CHANNEL = "ai_tasks"
        const val ID = 10001
    }
}

/** The tags of an AI answer: its words, split at spaces and commas, without "#". */
fun parseAiTags(answer: String): List<String> =
    answer.split(Regex("[\\s,，、]+")).map { it.trimStart('#') }.filter { it.isNotEmpty() }.distinct()

/** [content] with a last line of [tags], each as "#tag". */
fun withTagLine(content: String?, tags: Collection<String>): String =
    listOfNotNull(content, tags.joinToString(" ") { "#$it" }).joinToString("\n")
