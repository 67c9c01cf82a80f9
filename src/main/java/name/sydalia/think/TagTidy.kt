/*
 * Finds tag clutter, turns it into a reviewable plan and applies the chosen parts with a one-step
 * undo. TagTidyReport.diagnose scans the tables, TagTidyViewModel.load turns a report into a
 * TidyPlan, asking the AI for tags per untagged note, and execute applies the ticked rows, taking
 * a snapshot first. All heavy work runs on the IO dispatcher, and progress and errors surface
 * through the single state LiveData. undo restores the last snapshot, held only in memory for the
 * life of the ViewModel.
 */
package name.sydalia.think

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.ai.entity.AiActionType
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.XTagRef

/**
 * The tag diagnosis the insight screen makes and hands to the tidy plan as JSON: groups of tags whose names differ
 * only in case, spaces, "-" or "_"; tags no note carries (parents of other tags aside); notes that carry no tag.
 */
class TagTidyReport(
    val similarGroups: List<List<String>> = emptyList(),
    val unusedTags: List<String> = emptyList(),
    val untaggedNoteIds: List<Long> = emptyList()
) {
    companion object {
        suspend fun diagnose(): TagTidyReport {
            // Box tags are left out of the whole diagnosis.
            val tags = App.database.tagDao().all().filter { !it.isBox }
            val counts = App.database.tagRefDao().getTagCounts().associate { it.tagId to it.count }
            // The grouping key is lowercased with whitespace, "_" and "-" removed. For example,
            // "Read-Later", "read_later" and "read later" all map to "readlater" and form one
            // group.
            val similar = tags.groupBy { it.name.lowercase().replace(Regex("[\\s_\\-]"), "") }.values
                .filter { it.size > 1 }.map { group -> group.map { it.name } }
            val grouped = similar.flatten().toSet()
            // A tag counts as unused when no live note references it, it is not already part of a
            // similar group, and no other listed tag names it as parent.
            val unused = tags.filter { tag ->
                (counts[tag.tagId] ?: 0) == 0 && tag.name !in grouped && tags.none { it.parentId == tag.tagId }
            }
            // A main note counts as untagged when its text parses to no tags, whatever its stored
            // refs say.
            val untagged = App.database.blockDao().queryMainBlocks().filter { MarkdownUtils.parseTags(it.content).isEmpty() }
            return TagTidyReport(similar, unused.map { it.name }, untagged.map { it.blockId })
        }
    }
}

/** What the tidy will do; the screen's check boxes set which rows are done. */
class TidyPlan(val merges: List<MergeGroup>, val deletes: List<DeleteItem>, val taggings: List<TaggingItem>)

/** Tags merged into [keeper]: [victims], and whichever of [keeperCandidates] the user did not keep. */
class MergeGroup(var keeper: String, val victims: List<String>, val keeperCandidates: List<String>, val reason: String?) {
    /**
     * Starts ticked, so a group is merged unless the user clears it.
     */
    var accepted = true
}

class DeleteItem(val tagPath: String, val reason: String?) {
    /**
     * Starts ticked, so the tag is deleted unless the user clears it.
     */
    var selected = true
}

/** A note without tags and the tags the AI offers for it; the ticked ones go into [selectedNewTags]. */
class TaggingItem(
    val noteId: Long,
    val title: String,
    val snippet: String?,
    val existingTags: List<String>,
    val newTags: List<TagCandidate>,
    val reason: String?
) {
    var accepted = true
    /**
     * Starts empty, so an accepted item adds nothing until the user ticks offered tags.
     */
    val selectedNewTags = mutableSetOf<String>()
}

/** An offered tag and how many notes carry it already. */
class TagCandidate(val name: String, val count: Int)

/**
 * logId is the creation time, in milliseconds, of the undo snapshot taken for the run.
 */
class TidyResult(val logId: Long, val mergeCount: Int, val deleteCount: Int, val tagCount: Int)

/**
 * Makes the tidy plan of a [TagTidyReport] (the AI offers tags for the untagged notes), carries out the chosen
 * rows in the database and undoes the last run: the tags and tag-refs as they were and the notes' old texts.
 */
class TagTidyViewModel : ViewModel() {

    sealed class UiState {
        object Idle : UiState()
        object Loading : UiState()
        object Executing : UiState()
        class Error(val message: String, val kind: ErrorKind) : UiState()
        class Success(val plan: TidyPlan) : UiState()
        class Completed(val result: TidyResult) : UiState()
    }

    enum class ErrorKind { NO_AI_CONFIG, FAILED }

    val state = MutableLiveData<UiState>(UiState.Idle)

    private class UndoLog(val tags: List<XTag>, val refs: List<XTagRef>) {
        val id = System.currentTimeMillis()
        // Holds each changed note's text from before the run, keyed by blockId. A null value means
        // the note had no text.
        val contents = mutableMapOf<Long, String?>()
    }

    private var undoLog: UndoLog? = null

    fun load(report: TagTidyReport) {
        // Without an API token, load sets an error of kind NO_AI_CONFIG and starts no work.
        if (AppSettings.getStore().aiConfig()?.apiToken.isNullOrBlank()) {
            state.value = UiState.Error("还没有配置 AI,请先填写 AI 服务的密钥", ErrorKind.NO_AI_CONFIG)
            return
        }
        run(UiState.Loading) { UiState.Success(makePlan(report)) }
    }

    fun execute(plan: TidyPlan) = run(UiState.Executing) { UiState.Completed(carryOut(plan)) }

    /**
     * The busy state is set at once on the calling thread. The work's result or an error state
     * replaces it when the coroutine finishes, and any exception is logged and turned into a
     * FAILED error.
     */
    private fun run(busy: UiState, work: suspend () -> UiState) {
        state.value = busy
        viewModelScope.launch {
            state.value = try {
                withContext(Dispatchers.IO) { work() }
            } catch (e: Exception) {
                Logger.tag("TagTidy").error("tidy failed", e)
                UiState.Error("失败:${e.message}", ErrorKind.FAILED)
            }
        }
    }

    private suspend fun makePlan(report: TagTidyReport): TidyPlan {
        val counts = App.database.tagRefDao().getTagCounts().associate { it.tagId to it.count }
        // Note counts keyed by tag name over live tags. A tag without refs counts 0.
        val countOf = App.database.tagDao().all().associate { it.name to (counts[it.tagId] ?: 0) }
        // The keeper is the group member with the most notes; on a tie, the first in the group
        // wins. For ["Work" with 5, "work" with 2], "Work" is kept and "work" is the victim.
        val merges = report.similarGroups.map { group ->
            val keeper = group.maxBy { countOf[it] ?: 0 }
            MergeGroup(keeper, group - keeper, group, "名称只差大小写或分隔符")
        }
        val deletes = report.unusedTags.map { DeleteItem(it, "没有笔记使用") }
        // One sequential AI request per untagged note that still exists. The prompt is the TAG
        // command with {{content}} replaced by the full note text, and a single failed request
        // fails the whole plan.
        val taggings = report.untaggedNoteIds.mapNotNull { App.database.blockDao().findById(it) }.map { note ->
            val answer = AiManager.getInstance().chat(AiActionType.TAG.defaultCommand.replace("{{content}}", note.content.orEmpty()))
            val names = parseAiTags(answer)
            // The snippet is the first 80 characters of the text. Each offered tag shows how many
            // notes already carry a tag of that exact name.
            TaggingItem(note.blockId, note.title.orEmpty(), note.content?.take(80), emptyList(),
                names.map { TagCandidate(it, countOf[it] ?: 0) }, "AI 按内容推荐")
        }
        return TidyPlan(merges, deletes, taggings)
    }

    private suspend fun carryOut(plan: TidyPlan): TidyResult {
        val tagDao = App.database.tagDao()
        val refDao = App.database.tagRefDao()
        val notes = App.database.blockDao()
        // The snapshot covers every tag, including those in the trash, and every ref, taken before
        // any change so that undo can restore it all.
        val log = UndoLog(tagDao.getAll(), refDao.all())
        var merged = 0
        var deleted = 0
        var tagged = 0
        for (merge in plan.merges.filter { it.accepted }) {
            val keeper = tagDao.findByName(merge.keeper) ?: continue
            // Every name in the group except the keeper is merged, so if the user picked another
            // candidate as keeper, the default keeper is merged into it too.
            for (name in (merge.keeperCandidates + merge.victims).distinct() - merge.keeper) {
                val victim = tagDao.findByName(name) ?: continue
                for (ref in refDao.getTagBlockRefs(victim.tagId)) {
                    val note = notes.findById(ref.blockId) ?: continue
                    // getOrPut keeps the first recorded text, so the snapshot holds the text from
                    // before the run even when a note is changed by several steps.
                    log.contents.getOrPut(note.blockId) { note.content }
                    // Only whole tags are rewritten: the name must be followed by whitespace, "#"
                    // or the end. With victim "work" and keeper "Work", "#work #workshop" becomes
                    // "#Work #workshop".
                    note.content = note.content?.replace(Regex("#${Regex.escape(name)}(?=[\\s#]|$)"), "#${keeper.name}")
                    notes.updateBlock(note)
                    refDao.insert(XTagRef(keeper.tagId, note.blockId))
                }
                // The victim's refs are dropped after being moved to the keeper, and then the tag
                // itself is deleted.
                refDao.deleteRefs(victim.tagId)
                tagDao.deleteTag(victim)
            }
            // Counts groups, not merged tags.
            merged++
        }
        for (item in plan.deletes.filter { it.selected }) {
            // Deletes run after merges, so a tag already merged away is not found and not counted.
            tagDao.findByName(item.tagPath)?.let { tagDao.deleteTag(it); deleted++ }
        }
        val tagService = TagStore()
        // Only accepted items with at least one ticked tag change the note. saveTags creates any
        // missing tags and their parents before the refs are written.
        for (item in plan.taggings.filter { it.accepted && it.selectedNewTags.isNotEmpty() }) {
            val note = notes.findById(item.noteId) ?: continue
            log.contents.getOrPut(note.blockId) { note.content }
            note.content = withTagLine(note.content, item.selectedNewTags)
            note.hasTag = true
            notes.updateBlock(note)
            tagService.saveTagRefs(note, tagService.saveTags(item.selectedNewTags.toList()))
            tagged++
        }
        TagNames.reload()
        // Only the latest run can be undone, since each run replaces the stored snapshot.
        undoLog = log
        return TidyResult(log.id, merged, deleted, tagged)
    }

    /** Puts the tags, tag-refs and notes' texts back as they were before the last run. */
    suspend fun undo() {
        val log = undoLog ?: return
        // The log is cleared before the work starts, so a second undo call returns at once.
        undoLog = null
        withContext(Dispatchers.IO) {
            val tagDao = App.database.tagDao()
            val refDao = App.database.tagRefDao()
            // Refs are cleared before tags and restored after them, so no ref row exists without
            // its tag row. Tags created by the run disappear, since the whole table is replaced by
            // the snapshot.
            refDao.deleteAll()
            tagDao.deleteAll()
            log.tags.forEach { tagDao.insert(it) }
            log.refs.forEach { refDao.insert(it) }
            for ((id, content) in log.contents) {
                val note = App.database.blockDao().findById(id) ?: continue
                note.content = content
                // hasTag is recomputed from the restored text rather than kept from the run.
                note.hasTag = MarkdownUtils.parseTags(content).isNotEmpty()
                App.database.blockDao().updateBlock(note)
            }
            TagNames.reload()
        }
        // The broadcast and toast follow the database work, back on the calling context.
        ActionBroadcaster.send(BroadcastActions.tagChangedAction)
        ToastUtils.show("已撤销")
    }
}
