/*
 * Room DAO for the action table: insert returns the new row id, all lists rows newest first by
 * time, and clear empties the table.
 */
package name.sydalia.think

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import name.sydalia.think.entity.InboxOperator

/** The recorded changes (table "action"). */
@Dao
interface ActionDao {
    @Insert
    suspend fun insert(action: InboxOperator): Long

    @Query("SELECT * FROM action ORDER BY time DESC")
    suspend fun all(): List<InboxOperator>

    @Query("DELETE FROM action")
    suspend fun clear()
}
