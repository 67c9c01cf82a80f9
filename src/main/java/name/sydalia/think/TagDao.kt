package name.sydalia.think

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import name.sydalia.think.entity.XTag

@Dao
interface TagDao {

    @Query("SELECT * FROM tag WHERE isRemoved = 0 ORDER BY name")
    suspend fun all(): List<XTag>

    @Query("SELECT * FROM tag WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): XTag?

    @Query("SELECT * FROM tag WHERE tagId = :id")
    suspend fun findById(id: Long): XTag?

    @Insert
    suspend fun insert(tag: XTag): Long
}

/** The names of the tags, kept for the editors' "#" suggestions (read on the main thread). */
object TagNames {
    @Volatile
    private var names: List<String> = emptyList()

    fun names(): List<String> = names

    suspend fun reload() {
        names = App.database.tagDao().all().filter { !it.isBox }.map { it.name }
    }
}
