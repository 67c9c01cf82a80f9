package name.sydalia.think.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One recorded change for the cloud (table "action"): what was done, to what, when, and whether it was pushed. */
@Entity(tableName = "action")
class InboxOperator(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var type: OperatorType? = null,
    var targetContent: String? = null,
    var time: Long? = null,
    var isConsume: Boolean? = false
)
