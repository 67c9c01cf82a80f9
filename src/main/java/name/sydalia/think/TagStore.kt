/*
 * Creates tags on demand from "#name" strings and stores the links between a note and its tags.
 * saveTags resolves each name to an existing or newly inserted tag, creating missing parent paths
 * first, then refreshes the TagNames cache. saveTagRefs writes the links, so callers run saveTags
 * before saveTagRefs to get real tag ids.
 */
package name.sydalia.think

import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.XTagRef

/** Keeps the tag rows and the tag-ref rows (which note carries which tag) in the database. */
class TagStore {

    private val tagDao get() = App.database.tagDao()
    private val refDao get() = App.database.tagRefDao()

    /** Drops every tag-ref row; the tags themselves stay. */
    suspend fun reset() = refDao.deleteAll()

    /** The tags of [names] ("#a/b" is the tag "a/b" under "a"), each made with its parents when missing. */
    suspend fun saveTags(names: List<String>): List<XTag> {
        // Only one leading "#" is removed per name, and the list comes back in input order, one
        // tag per name, including repeats.
        val tags = names.map { findOrCreate(it.removePrefix("#")) }
        TagNames.reload()
        return tags
    }

    private suspend fun findOrCreate(name: String): XTag = tagDao.findByName(name) ?: run {
        // Creates the missing ancestors from the top down through recursion. For "a/b/c", "a" is
        // created first, then "a/b" under it, then "a/b/c" under "a/b"; a name with no "/" becomes
        // a root with parentId 0.
        val parentId = if ('/' in name) findOrCreate(name.substringBeforeLast('/')).tagId else 0L
        // The new tag joins the current workspace and takes the row id that insert returns as its
        // tagId.
        XTag(name = name, parentId = parentId, workspaceId = ThinkApp.currentWorkspaceId).also { it.tagId = tagDao.insert(it) }
    }

    /**
     * Inserts one ref per tag for this note. The insert ignores constraint conflicts, so repeating
     * a link does not throw.
     */
    suspend fun saveTagRefs(block: XBlock, tags: List<XTag>) = tags.forEach { refDao.insert(XTagRef(it.tagId, block.blockId)) }

    suspend fun getAllTags(): List<XTag> = tagDao.all()

    /**
     * Deletes only the tag row, leaving tag_ref rows untouched, and then refreshes the cached
     * names.
     */
    suspend fun deleteTag(tag: XTag) {
        tagDao.deleteTag(tag)
        TagNames.reload()
    }
}
