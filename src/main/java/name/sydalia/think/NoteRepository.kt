/*
 * Keeps the notes and the rows derived from their text in step. saveBlock is the central write: it
 * stores tag rows, clears the sync mark when the text changed and compares the link rows with the
 * text. runRepair walks every note to fix its links. cloudRepair runs that repair first to learn
 * the orphan texts, then restores notes with matching titles from the cloud. The DAOs are reached
 * through getters, so every call uses the app's current database.
 */
package name.sydalia.think

import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.BlockLinkRef
import name.sydalia.think.entity.XBlock
import java.io.File
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.entity.review.ReviewSort
import java.util.Date

/**
 * Writes notes to the database and announces changed ones. Under its other name, BiLinkRepository, it keeps the
 * links between notes: each "[[text]]" in a note's text has a BlockLinkRef row to the note it names.
 */
object NoteRepository {

    private val dao get() = App.database.blockDao()
    private val links get() = App.database.blockLinkDao()

    /** BiLinkRepository() is this one repository. */
    operator fun invoke() = this

    /**
     * Only builds the object; nothing is stored until saveBlock.
     */
    fun createBlock(content: String, created: Date, updated: Date) = XBlock(content = content, published = created).apply {
        noteId = IdGenerator.next()
        this.updated = updated
    }

    /**
     * Inserts a new note or updates a stored one (which loses its sync mark when its text is no longer the uploaded
     * one), with the tag rows of its "#tags" and the link rows of its "[[links]]"; [autoRefresh] announces it.
     */
    suspend fun saveBlock(block: XBlock, autoRefresh: Boolean = true) {
        // With no tags in the text, saveTags is not called and tags is an empty list.
        val tagStore = TagStore()
        val tags = MarkdownUtils.parseTags(block.content).takeIf { it.isNotEmpty() }?.let { tagStore.saveTags(it) }.orEmpty()
        // A note given the tag of a box kept off home leaves home, as one moved into the box does.
        if (tags.any { !it.includeInHome }) block.notInHomeForTag = true
        // A blockId of 0 means a new note. The row id returned by insert is written back, so the
        // tag and link rows below use it.
        if (block.blockId == 0L) block.blockId = dao.insert(block)
        else dao.updateBlock(block.apply { remoteEtag = dao.findById(blockId)?.remoteEtag?.takeIf { it == contentEtag(content) } })
        // Written after the insert, once the block has its id.
        tagStore.saveTagRefs(block, tags)
        val texts = MarkdownUtils.parseLinks(block.content)
        val refs = links.linksOf(block.blockId)
        // Example: stored rows for "A" and "B" with text that now links "B" and "C". The row for A
        // is deleted, B's is kept, and C's is inserted only if a note titled C exists.
        refs.filter { it.blockLinkTitle !in texts }.forEach { links.delete(it) }
        for (text in texts.filter { text -> refs.none { it.blockLinkTitle == text } }) {
            dao.findByTitle(text)?.let { links.insert(BlockLinkRef(block.blockId, it.blockId, text)) }
        }
        // Passing false lets batch callers such as cloudRepair skip a broadcast per note.
        if (autoRefresh) notifyBlockUpdated(block)
    }

    /**
     * Writes the row only: no tag or link rows, no etag check, no broadcast.
     */
    suspend fun updateBlock(block: XBlock) = dao.updateBlock(block)

    /** Adds an imported note, if it is selected. */
    suspend fun save(item: NoteItem.Builder, autoRefresh: Boolean = true) {
        // Disabled items are skipped without notice.
        if (item.isEnabled()) saveBlock(item.build(), autoRefresh)
    }

    /** The notes and comments not in the recycle bin. */
    suspend fun queryAllBlocks(): List<XBlock> = dao.getAllBlocks()

    suspend fun queryBlock(id: Long): XBlock? = dao.findById(id)

    fun notifyBlockUpdated(block: XBlock) =
        ActionBroadcaster.send(BroadcastActions.blockUpdatedAction, Wrap.ActionUpdate(block))

    /** The note an inner link names (by its title). */
    suspend fun queryByLink(link: String): XBlock? = dao.findByTitle(link)

    suspend fun moveToTrash(block: XBlock) {
        // Sets only the flag. removedAt stays as it was and no broadcast is sent.
        block.isRemoved = true
        dao.updateBlock(block)
    }

    /** Saves (or inserts) [block] with its tag and link rows; [autoRefresh] announces it. */
    suspend fun updateBlockLinks(block: XBlock, autoRefresh: Boolean) = saveBlock(block, autoRefresh)

    /**
     * Checks every link of every note: a link to a renamed note takes the note's new title (migrated); link rows
     * are made for links that lack one and dropped for links no longer in the text (rebuilt); a link to a note in
     * the recycle bin brings that note back (rescued); a link to no note at all is an orphan.
     */
    suspend fun runRepair(): RepairResult {
        // A failing note is counted and logged without stopping the others. Changes already made
        // for that note stay.
        val result = RepairResult()
        for (note in dao.getAllBlocks()) {
            result.scanned++
            try {
                repairLinks(note, result)
            } catch (e: Exception) {
                result.failed++
                Logger.tag("InnerLink").error("[FIX_BILINK] blockId=${note.blockId}", e)
            }
        }
        return result
    }

    private suspend fun repairLinks(note: XBlock, result: RepairResult) {
        val texts = MarkdownUtils.parseLinks(note.content)
        val refs = links.linksOf(note.blockId)
        // rebuilt counts both stale rows deleted here and rows made below for links to live notes.
        refs.filter { it.blockLinkTitle !in texts }.forEach { links.delete(it); result.rebuilt++ }
        var rescued = false
        for (text in texts) {
            val ref = refs.firstOrNull { it.blockLinkTitle == text }
            val linked = ref?.let { dao.findById(it.blockLinkId) }
            // The row points at a note that exists and is not in the bin.
            if (ref != null && linked != null && !linked.isRemoved) {
                val title = linked.title
                // Left alone when the row has a custom title (set by relink), the target has no
                // title, or the target's title still equals the link text.
                if (ref.isCustomTitle == true || title.isNullOrBlank() || title == text) continue
                // Example: "[[Old]]" with a row to a note now titled "New" becomes "[[New]]"
                // wherever it occurs. The row is then replaced by one titled "New".
                note.content = note.content?.replace("[[$text]]", "[[$title]]")
                dao.updateBlock(note)
                setLink(note.blockId, ref, linked.blockId, title)
                result.migrated++
                continue
            }
            val live = dao.findByTitle(text)
            // When no live note has the title, the row's own target is tried first if it is in the
            // bin, then any note of that title in the bin.
            val trashed = if (live == null) linked?.takeIf { it.isRemoved } ?: dao.findTrashedByTitle(text) else null
            when {
                live != null -> result.rebuilt++
                trashed != null -> {
                    // Takes the note out of the bin. rescuedLinks and rescuedNotes each rise by
                    // one per link rescued this way.
                    trashed.isRemoved = false
                    dao.updateBlock(trashed)
                    result.rescuedLinks++
                    result.rescuedNotes++
                    rescued = true
                }
                else -> {
                    // No row is written for an orphan; continue skips setLink.
                    result.orphans += OrphanLink(note.blockId, text, note.title)
                    continue
                }
            }
            // The non-null assertion holds because the orphan branch continued. The new row is
            // keyed on the link text.
            setLink(note.blockId, ref, (live ?: trashed)!!.blockId, text)
        }
        // Counts notes with at least one rescued link, not links.
        if (rescued) result.rescued++
    }

    /**
     * The old row is deleted before the insert, so a link keeps a single row.
     */
    private suspend fun setLink(blockId: Long, old: BlockLinkRef?, targetId: Long, text: String) {
        old?.let { links.delete(it) }
        links.insert(BlockLinkRef(blockId, targetId, text))
    }

    /**
     * Looks in [service] for the notes that orphan links name: a cloud note ("notes/<noteId>.md", as SyncService
     * puts it) that is not on this device and whose first line is an orphan's text comes back as a note of that
     * title. Then [CloudRepairResult.remaining] orphans name a note again, for the local repair to link.
     */
    suspend fun cloudRepair(service: CloudService): CloudRepairResult {
        // A text held as an orphan by several notes appears here several times, and the counts at
        // the end count each occurrence.
        val wanted = runRepair().orphans.map { it.brokenLinkText }
        val local = dao.noteIds().toSet()
        val found = mutableSetOf<String>()
        for (file in service.listFiles("notes/")) {
            // Example: "notes/abc.md" gives the noteId "abc".
            val noteId = file.path.substringAfterLast('/').removeSuffix(".md")
            if (noteId in local) continue
            val copy = File(App.instance().cacheDir, "$noteId.md")
            // Each file is downloaded to the cache and deleted after reading, even when reading
            // throws. A failing download throws out of cloudRepair.
            val text = try {
                service.download(file.path, copy)
                copy.readText()
            } finally {
                copy.delete()
            }
            // Example: a first non-blank line "## Trip plan" gives the title "Trip plan", as every
            // leading '#' is stripped.
            val title = text.lineSequence().firstOrNull { it.isNotBlank() }?.trim()?.trimStart('#')?.trim()
            // found.add is false for a title already restored, so only the first file with each
            // wanted title comes back.
            if (title == null || title !in wanted || !found.add(title)) continue
            // The file's modification time serves as both dates. The cloud noteId is kept so the
            // note matches its file, and there is no broadcast.
            saveBlock(createBlock(text, Date(file.lastModified), Date(file.lastModified)).also {
                it.noteId = noteId
                it.title = title
            }, false)
        }
        // Example: orphan texts ["A", "A", "B"] with only A found give CloudRepairResult(1, 2, 1).
        // The link rows themselves come from a later repair.
        return CloudRepairResult(found.size, wanted.count { it in found }, wanted.count { it !in found })
    }

    /** The notes an orphan link [text] may have meant, those titled so first; not the notes that hold the link. */
    suspend fun searchCandidates(text: String): List<XBlock> = dao.search(text).filter { "[[$text]]" !in it.content.orEmpty() }

    /** Points the link [text] of note [sourceBlockId] at [target]; the text stays, as the link's own title. */
    suspend fun relink(sourceBlockId: Long, text: String, target: XBlock) {
        // Every row of this source for the text is replaced by a single one.
        links.linksOf(sourceBlockId).filter { it.blockLinkTitle == text }.forEach { links.delete(it) }
        // isCustomTitle is true when the text differs from the target's title. repairLinks then
        // leaves the link text as written.
        links.insert(BlockLinkRef(sourceBlockId, target.blockId, text, isCustomTitle = text != target.title))
    }

    /** The notes with a web link whose data was not fetched yet. */
    suspend fun findBlocksToFetch(): List<XBlock> {
        // URLs that already have stored data.
        val known = App.database.linkDataDao().urls().toSet()
        return dao.getAllBlocks().filter { block -> LinkDataRepository.webLinks(block).any { it !in known } }
    }

    suspend fun getBlockById(blockId: Long): XBlock? = dao.findById(blockId)

    /**
     * The notes a review rule selects: notes published in the rule's time range (comments too unless the rule
     * ignores them), archived ones only when the rule shows them, with one of its tags when it names any; oldest first, or
     * shuffled for a random review. The data-studio switch of the labs does not change the selection.
     */
    suspend fun loadReviewBlocks(rule: ReviewRule, datastudioEnable: Boolean): List<XBlock> {
        // Missing bounds become the epoch and the latest possible Date, so a rule without a range
        // covers all time.
        val start = rule.getStartTime() ?: Date(0)
        val end = rule.getEndTime() ?: Date(Long.MAX_VALUE)
        // '#' is prepended to the stored tag names before they are compared with the results of
        // parseTags.
        val tags = rule.mSelectTags.map { "#" + it.tag }
        // A parentId that is null, zero or negative counts as top-level; the others are left out
        // only when the rule ignores comments.
        val blocks = dao.getBlocksBetween(start, end).filter { note ->
            (!rule.mIsIgnoreComment || (note.parentId ?: 0L) <= 0) && (rule.isShowArchived || !note.isArchived) &&
                (tags.isEmpty() || MarkdownUtils.parseTags(note.content).any { it in tags })
        }
        // take applies after the shuffle, so a random review draws takeCount random notes;
        // otherwise the first ones in DAO order are taken.
        return (if (rule.mSort == ReviewSort.random) blocks.shuffled() else blocks).take(rule.takeCount)
    }
}

/** A link "[[brokenLinkText]]" in the note [sourceBlockId] that names no note. */
data class OrphanLink(val sourceBlockId: Long, val brokenLinkText: String, val sourceTitle: String?)

/** What a link repair found and did; see NoteRepository.runRepair. */
data class RepairResult(
    var scanned: Int = 0,
    var migrated: Int = 0,
    var rebuilt: Int = 0,
    var rescued: Int = 0,
    var rescuedLinks: Int = 0,
    var rescuedNotes: Int = 0,
    var failed: Int = 0,
    val orphans: MutableList<OrphanLink> = mutableListOf()
) {
    /**
     * The number of orphan links found, duplicates included.
     */
    val orphanCount get() = orphans.size
}

/** Notes brought back from the cloud, orphan links that name a note again, and those that still name none. */
data class CloudRepairResult(val repaired: Int, val remaining: Int, val stillMissing: Int)

/**
 * BiLinkRepository is NoteRepository itself, and invoke makes BiLinkRepository() return the same
 * object.
 */
typealias BiLinkRepository = NoteRepository
