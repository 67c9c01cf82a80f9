package name.sydalia.think

import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock
import java.util.Date

/** Writes notes to the database and announces changed ones; BiLinkRepository is its other name. */
object NoteRepository {

    private val dao get() = App.database.blockDao()

    fun createBlock(content: String, created: Date, updated: Date) = XBlock(content = content, published = created).apply {
        noteId = IdGenerator.next()
        this.updated = updated
    }

    /** Inserts a new note or updates a stored one; [autoRefresh] announces it. */
    suspend fun saveBlock(block: XBlock, autoRefresh: Boolean = true) {
        if (block.blockId == 0L) block.blockId = dao.insert(block) else dao.updateBlock(block)
        if (autoRefresh) notifyBlockUpdated(block)
    }

    suspend fun updateBlock(block: XBlock) = dao.updateBlock(block)

    /** The notes and comments not in the recycle bin. */
    suspend fun queryAllBlocks(): List<XBlock> = dao.getAllBlocks()

    suspend fun queryBlock(id: Long): XBlock? = dao.findById(id)

    fun notifyBlockUpdated(block: XBlock) =
        ActionBroadcaster.send(BroadcastActions.blockUpdatedAction, Wrap.ActionUpdate(block))

    /** The note an inner link names (by its title). */
    suspend fun queryByLink(link: String): XBlock? = dao.findByTitle(link)
}

typealias BiLinkRepository = NoteRepository
