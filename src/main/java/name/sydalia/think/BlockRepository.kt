package name.sydalia.think

import androidx.room.Dao
import androidx.room.Query
import name.sydalia.think.entity.XBlock

/**
 * The notes (blocks) table.
 */
@Dao
interface BlockRepository {

    @Query("SELECT * FROM block WHERE blockId = :id")
    suspend fun findById(id: Long): XBlock?
}
