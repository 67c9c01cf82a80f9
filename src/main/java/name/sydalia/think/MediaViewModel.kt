/*
 * Keeps a Room cache of the media listed in every note's imageJson and serves it in pages through
 * LiveData. sync reads the notes, turns each one's resources into MediaItems with resourcesOf, and
 * swaps the table contents in one transaction. loadMedia then pages through the table by type and
 * blockId. lastType keeps the filter, so a background sync reloads the same view. deleteMedia
 * removes an item from its note, its file and the cache together.
 */
package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.room.withTransaction
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.XBlock
import java.io.File

/**
 * The media library: a cache of every note's resources (the entries of XBlock.imageJson), synced
 * from the notes and read page by page.
 */
class MediaViewModel : ViewModel() {

    private val database = App.instance().database()
    private val dao = database.mediaDao()
    private val mediaItems = MutableLiveData<List<MediaItem>>()
    private val isLoading = MutableLiveData<Boolean>()
    private val hasMore = MutableLiveData<Boolean>()
    private val isSyncing = MutableLiveData<Boolean>()
    private val syncProgress = MutableLiveData<String>()
    private var syncJob: Job? = null

    fun getMediaItems(): LiveData<List<MediaItem>> = mediaItems
    fun getIsLoading(): LiveData<Boolean> = isLoading
    fun getHasMore(): LiveData<Boolean> = hasMore
    fun getIsSyncing(): LiveData<Boolean> = isSyncing
    fun getSyncProgress(): LiveData<String> = syncProgress

    fun checkCacheEmpty(callback: (Boolean) -> Unit) {
        // The callback runs on the main thread once the count is known. true means the cache holds
        // nothing.
        viewModelScope.launch { callback(dao.count() == 0) }
    }

    fun startFirstSync(onDone: () -> Unit) {
        syncJob = viewModelScope.launch {
            sync()
            onDone()
        }
    }

    /** Syncs while the cached items show; the first page is read again afterwards. */
    fun syncInBackground() {
        syncJob = viewModelScope.launch {
            sync()
            // Reloads the first page of the last filter, because the rebuilt table can differ from
            // what was shown.
            loadMedia(lastType, true)
        }
    }

    private var lastType: MediaType? = null

    /** The note whose media are shown; 0 shows those of every note. */
    var blockId = 0L

    /** Reads the first page of [type] (null = all) when [isRefresh], else the next page. */
    fun loadMedia(type: MediaType?, isRefresh: Boolean) {
        lastType = type
        isLoading.value = true
        viewModelScope.launch {
            // A refresh starts from nothing. Otherwise the shown count is the offset: with 60
            // items shown, rows 60 to 89 are read.
            val shown = if (isRefresh) emptyList() else mediaItems.value.orEmpty()
            val page = dao.page(type?.name, blockId, PAGE_SIZE, shown.size)
            // A full page means there may be more. When exactly 30 rows remain, the next read
            // returns an empty page and sets this to false.
            hasMore.value = page.size == PAGE_SIZE
            mediaItems.value = shown + page
            isLoading.value = false
        }
    }

    /** Takes the item out of its note (resource list and content), deletes its local file and its cache row. */
    fun deleteMedia(item: MediaItem, onDone: () -> Unit) {
        viewModelScope.launch {
            val blocks = database.blockDao()
            blocks.findById(item.blockId)?.let { block ->
                val kept = JsonArray()
                // Every resource whose src equals the item's uri is dropped from the note's list.
                parse(block.imageJson).filter { it.string("src") != item.mediaUri }.forEach { kept.add(it) }
                block.imageJson = kept.toString()
                // Removes Markdown images and links that point at the item: for "/p/a.jpg" it
                // removes both "![](/p/a.jpg)" and "[a](/p/a.jpg)". The path is escaped so that
                // its dots match only dots.
                block.content = block.content?.replace(Regex("!?\\[[^\\]]*]\\(" + Regex.escape(item.mediaUri) + "\\)"), "")
                blocks.updateBlock(block)
            }
            // Only a regular file is deleted. A remote address or a missing path is left alone.
            withContext(Dispatchers.IO) { File(item.mediaUri).takeIf { it.isFile }?.delete() }
            dao.delete(item)
            onDone()
        }
    }

    fun release() {
        syncJob?.cancel()
    }

    /** Rebuilds the cache from the notes that are not in the recycle bin. */
    private suspend fun sync() {
        isSyncing.value = true
        val blocks = database.blockDao().getAllBlocks()
        val items = mutableListOf<MediaItem>()
        blocks.forEachIndexed { index, block ->
            syncProgress.value = "正在同步资源 ${index + 1}/${blocks.size}"
            items += withContext(Dispatchers.IO) { resourcesOf(block) }
        }
        // Clear and insert run in one transaction, so a reader sees either the old cache or the
        // new one, never an empty table between them.
        database.withTransaction {
            dao.clear()
            dao.insertAll(items)
        }
        syncProgress.value = ""
        isSyncing.value = false
    }

    companion object {
        private const val PAGE_SIZE = 30

        private fun JsonObject.string(name: String): String? =
            get(name)?.takeIf { it.isJsonPrimitive }?.asString

        /**
         * Null, unparseable or non-array JSON gives an empty list. Array entries that are not
         * objects are skipped.
         */
        private fun parse(json: String?): List<JsonObject> = runCatching {
            JsonParser.parseString(json).asJsonArray.filter { it.isJsonObject }.map { it.asJsonObject }
        }.getOrDefault(emptyList())

        /**
         * The resources of a note. The kind follows the resource's type name (image, video,
         * attach) or else its MIME type (none counts as an image); audio is a recording.
         */
        fun resourcesOf(block: XBlock): List<MediaItem> = parse(block.imageJson).mapNotNull { res ->
            val src = res.string("src")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            val mime = res.string("mimeType").orEmpty()
            // An explicit resourceType wins. Otherwise the MIME type decides, and a missing MIME
            // type counts as an image.
            val kind = res.string("resourceType") ?: when {
                mime.isEmpty() || mime.startsWith("image/") -> "image"
                mime.startsWith("video/") -> "video"
                else -> "attach"
            }
            // A missing or non-primitive length counts as 0.
            val length = res.get("length")?.takeIf { it.isJsonPrimitive }?.asLong ?: 0L
            // A positive length is taken as the size. Otherwise the size is the local file's
            // length, or null when src is not a file.
            MediaItem(
                mediaType = when {
                    // An audio MIME type makes a recording, whatever resourceType says.
                    mime.startsWith("audio/") -> MediaType.VOICE
                    kind == "image" -> MediaType.IMAGE
                    kind == "video" -> MediaType.VIDEO
                    else -> MediaType.ATTACHMENT
                },
                mediaUri = src,
                blockId = block.blockId,
                blockTitle = block.title,
                createdAt = block.published,
                fileSize = length.takeIf { it > 0 } ?: File(src).takeIf { it.isFile }?.length()
            )
        }
    }
}
