/*
 * Finds web links in a note's text and keeps each page's title in Room, one row per link. fetch
 * runs on the IO dispatcher in the caller's scope and skips links already stored. It loads each
 * page synchronously with the shared HTTP client and takes the text of its first title tag.
 */
package name.sydalia.think

import androidx.fragment.app.FragmentActivity
import androidx.room.Dao
import androidx.room.Entity
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.PrimaryKey
import androidx.room.Query
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XBlock
import okhttp3.Request

/** What was fetched of a web link in a note: the page's title. */
@Entity(tableName = "link_data")
class LinkData(@PrimaryKey val url: String, val blockId: Long, val title: String)

@Dao
interface LinkDataDao {
    @Query("SELECT url FROM link_data")
    suspend fun urls(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(data: LinkData)
}

/** Fetches the data of the web links in the notes. */
class LinkDataRepository {

    /** Fetches, in [scope], the title of each web link of [block] that has none yet and keeps it. */
    fun fetch(scope: CoroutineScope, block: XBlock, activity: FragmentActivity?) = scope.launch(Dispatchers.IO) {
        val known = App.database.linkDataDao().urls()
        for (url in webLinks(block).filter { it !in known }) {
            // A failed request skips the link without storing it, so the next fetch tries it
            // again. A page that loads without a title is stored with an empty one and is not
            // fetched again.
            val page = runCatching {
                HttpClients.client.newCall(Request.Builder().url(url).build()).execute().use { it.body?.string().orEmpty() }
            }.getOrNull() ?: continue
            val title = Regex("<title[^>]*>([^<]*)</title>", RegexOption.IGNORE_CASE).find(page)?.groupValues?.get(1)?.trim()
            App.database.linkDataDao().insert(LinkData(url, block.blockId, title.orEmpty()))
        }
    }

    companion object {
        /**
         * A link ends at whitespace, ")" or "]", so a full stop right after it stays part of the
         * link.
         */
        fun webLinks(block: XBlock) = Regex("https?://[^\\s)\\]]+").findAll(block.content.orEmpty()).map { it.value }.toList()
    }
}
