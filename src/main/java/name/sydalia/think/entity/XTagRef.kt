package name.sydalia.think.entity

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Junction
import androidx.room.Relation

/** A note carries a tag: the tag-ref row of the tag [tagId] and the note [blockId]. */
@Entity(tableName = "tag_ref", primaryKeys = ["tagId", "blockId"])
class XTagRef(val tagId: Long, val blockId: Long)

/** A tag with the notes that carry it. */
class TagWithBlocks(
    @Embedded val tag: XTag,
    @Relation(parentColumn = "tagId", entityColumn = "blockId", associateBy = Junction(XTagRef::class))
    val blockList: List<XBlock>?
)
