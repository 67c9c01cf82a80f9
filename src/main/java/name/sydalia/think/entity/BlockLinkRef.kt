/*
 * Room entity for one link row from block blockId to block blockLinkId under a title; the table
 * key, equals, hashCode and entityId all use just these three columns, so isCustomTitle never
 * affects identity.
 */
package name.sydalia.think.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import name.sydalia.think.EntityKey

/**
 * encode the link relation between two notes
 */
@Entity(
    tableName = "BlockLinkRef",
    primaryKeys = ["blockId", "blockLinkId", "blockLinkTitle"]
)
data class BlockLinkRef(
    @ColumnInfo
    val blockId: Long,
    @ColumnInfo
    val blockLinkId: Long,
    @ColumnInfo
    var blockLinkTitle: String,
    @ColumnInfo
    var isCustomTitle: Boolean? = false // 表明这个标题是否是定制的
) : EntityKey {
    /**
     * Joins the title and both ids as text with no separator, e.g. title "x" with ids 12 and 3
     * gives "x123".
     */
    override fun entityId() = blockLinkTitle + blockId + blockLinkId

    // isCustomTitle is not part of equality, only the key columns are compared
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (BlockLinkRef::class.java != other?.javaClass) return false

        other as BlockLinkRef

        if (blockId != other.blockId) return false
        if (blockLinkId != other.blockLinkId) return false
        if (blockLinkTitle != other.blockLinkTitle) return false

        return true
    }

    override fun hashCode(): Int {
        // Folds in the same three fields that equals compares, so equal rows always hash alike.
        var result = blockId.hashCode()
        result = 31 * result + blockLinkId.hashCode()
        result = 31 * result + blockLinkTitle.hashCode()
        return result
    }

    override fun toString(): String {
        return "BlockLinkRef: 笔记 $blockId  关联了笔记 ： $blockLinkId title is $blockLinkTitle"
    }


}
