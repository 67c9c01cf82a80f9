/*
 * Defines the Room row of a tag and the display-only flags that tag lists set on it. A companion
 * creates root tags and loads tags through the database's tag DAO. title and getTagString derive
 * display text from the path in name. insertRootTagWithCheckError checks the name before inserting
 * into the current workspace and reloads TagNames afterwards.
 */
package name.sydalia.think.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import name.sydalia.think.App
import name.sydalia.think.TagNames
import name.sydalia.think.ThinkApp
import java.io.Serializable

/**
 * One tag. [name] is the whole path ("work/meeting"); a sub-tag points at its parent through
 * [parentId] (0 for a root tag). A removed tag stays in the trash until it is emptied.
 */
@Entity(tableName = "tag")
class XTag(
    @PrimaryKey(autoGenerate = true)
    var tagId: Long = 0,
    var name: String = "",
    @ColumnInfo(defaultValue = "0")
    var parentId: Long = 0,
    @ColumnInfo(defaultValue = "0")
    var workspaceId: Long = 0,
    @ColumnInfo(defaultValue = "0")
    var isBox: Boolean = false,
    @ColumnInfo(defaultValue = "0")
    var isRemoved: Boolean = false,
    /** The place among its level's tags, as the tag sorting screen saved it. */
    @ColumnInfo(defaultValue = "0")
    var sort: Int = 0,
    /** For a box: whether its notes show on the home list. */
    @ColumnInfo(defaultValue = "1")
    var includeInHome: Boolean = true
) : Serializable {

    /** How many notes carry the tag, where a list counted them. */
    @Ignore
    var blockCount: Int? = null

    @Ignore
    var isSelect: Boolean = false

    /** The list's own rows "all notes" and "recycle bin", which are no stored tags. */
    @Ignore
    var isAll: Boolean = false

    @Ignore
    var isRecycle: Boolean = false

    @Ignore
    var subCard: List<XTag>? = null

    /** The last part of the path. */
    fun title(): String? = name.substringAfterLast('/')

    /**
     * For name "work/meeting": the defaults give "#work/meeting", and withPrefix false with full
     * false gives "meeting".
     */
    fun getTagString(withPrefix: Boolean = true, full: Boolean = true): String =
        (if (withPrefix) "#" else "") + (if (full) name else title())

    class TagTrashException : Exception()

    class NameUniqueException : Exception()

    companion object {
        private fun dao() = App.database.tagDao()

        /** Adds a root tag; a name in use or in the trash is refused. Returns the new tag id. */
        suspend fun insertRootTagWithCheckError(name: String): Long {
            val old = dao().findByName(name)
            // A name held by a trashed tag throws TagTrashException, and one held by a live tag
            // throws NameUniqueException; either way nothing is inserted.
            if (old != null) throw if (old.isRemoved) TagTrashException() else NameUniqueException()
            val id = dao().insert(XTag(name = name, workspaceId = ThinkApp.currentWorkspaceId))
            // TagNames is reloaded only after a successful insert.
            TagNames.reload()
            return id
        }

        // The !! throws a NullPointerException when no tag has that id.
        suspend fun findTagById(tagId: Long): XTag = dao().findById(tagId)!!
    }
}
