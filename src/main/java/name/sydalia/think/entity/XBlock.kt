package name.sydalia.think.entity

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * One note.
 */
@Entity(tableName = "block")
class XBlock(
    @PrimaryKey(autoGenerate = true)
    var blockId: Long = 0,
    var title: String? = null,
    var content: String? = null
) : Serializable
