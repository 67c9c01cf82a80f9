/*
 * Keeps the editor's draft in a Room table that holds at most one row after each save: save
 * empties the table before writing, and latest reads the newest non-empty row back.
 */
package name.sydalia.think

import androidx.room.Entity
import androidx.room.Insert
import androidx.room.PrimaryKey
import androidx.room.Query

/** One saved draft of the main editor: its text and the name it is kept under. */
@Entity(tableName = "history")
class HistoryItem(
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0,
    var fileName: String = "",
    var content: String = "",
    var time: Long = 0
)

/** The editor's draft history. */
class HistoryRepository(database: AppDatabase) {

    private val dao = database.historyDao()

    suspend fun latest(): HistoryItem? = dao.latest()

    /** Keeps [content] as the draft in place of the ones before; an empty or blank text leaves none. */
    suspend fun save(content: String) {
        // Clearing comes first, so saving a blank text also removes the old draft.
        dao.clear()
        if (content.isNotBlank()) dao.insert(HistoryItem(fileName = "draft", content = content, time = System.currentTimeMillis()))
    }

    @androidx.room.Dao
    interface Dao {
        /**
         * Rows with the same time are ordered by the higher id, the later insert.
         */
        @Query("SELECT * FROM history WHERE content != '' ORDER BY time DESC, id DESC LIMIT 1")
        suspend fun latest(): HistoryItem?

        @Query("DELETE FROM history")
        suspend fun clear()

        @Insert
        suspend fun insert(item: HistoryItem)
    }
}
