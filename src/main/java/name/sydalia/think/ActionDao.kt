package name.sydalia.think

import androidx.room.Dao
import androidx.room.Insert
import name.sydalia.think.entity.InboxOperator

/** The recorded changes (table "action"). */
@Dao
interface ActionDao {
    @Insert
    suspend fun insert(action: InboxOperator): Long
}
