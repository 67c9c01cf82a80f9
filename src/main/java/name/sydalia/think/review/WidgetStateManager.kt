/*
 * Keeps a list of notes and a current position for each review widget id. They live in a
 * WidgetStateCache and in the "widget_state" preferences as a comma-joined id list and an index.
 * Every write goes through put or move, which change memory first and then persist. In a fresh
 * process, callers run restoreIfNeeded first, as advanceOnUpdate does. Cache access is guarded by
 * the instance lock.
 */
package name.sydalia.think.review

import android.content.Context
import name.sydalia.think.BiLinkRepository
import name.sydalia.think.entity.XBlock

/**
 * Each review widget's list of notes and the place it shows. The list lives in memory (the last 20
 * widgets, WidgetStateCache); its note ids and place are also kept on the device, so a widget finds
 * its note again after the app was ended (restoreIfNeeded).
 */
class WidgetStateManager private constructor(private val context: Context) {

    /**
     * Only index changes in place (in move). A new list always replaces the whole state.
     */
    internal class CachedState(val blocks: List<XBlock>, var index: Int)

    internal val blockRepo = BiLinkRepository

    private val cache = WidgetStateCache()
    private val prefs = context.getSharedPreferences("widget_state", Context.MODE_PRIVATE)

    /**
     * Returns null when the widget has no state or its list is empty.
     */
    @Synchronized
    fun getCurrentBlock(widgetId: Int): XBlock? = cache[widgetId]?.let { it.blocks.getOrNull(it.index) }

    /** A new list for the widget, shown from its first note. */
    fun saveBlockList(widgetId: Int, blocks: List<XBlock>?) = put(widgetId, CachedState(blocks.orEmpty(), 0))

    /** A new list for the widget at the place it showed (the last note if the list got shorter). */
    @Synchronized
    fun refreshBlockListKeepIndex(widgetId: Int, blocks: List<XBlock>?) {
        val list = blocks.orEmpty()
        // Example: index 7 with a new list of 5 notes gives index 4. An empty list gives index 0.
        put(widgetId, CachedState(list, (cache[widgetId]?.index ?: 0).coerceIn(0, maxOf(list.size - 1, 0))))
    }

    /** The next note, or null at the end of the list (the place stays). */
    fun moveToNext(widgetId: Int): XBlock? = move(widgetId, 1)

    /** The previous note, or null at the start of the list. */
    fun moveToPrev(widgetId: Int): XBlock? = move(widgetId, -1)

    @Synchronized
    private fun move(widgetId: Int, step: Int): XBlock? {
        val state = cache[widgetId] ?: return null
        // An out-of-range step returns before index changes. Example: in a list of 3 at index 2,
        // step +1 looks at index 3, finds nothing and returns null.
        val block = state.blocks.getOrNull(state.index + step) ?: return null
        state.index += step
        // Every step is persisted, so the position survives the process being ended.
        persist(widgetId, state)
        return block
    }

    /**
     * Readies each widget's list for a periodic update (in id order): one that shows no note gets a fresh
     * list; one that shows a note keeps its place in the reloaded list and moves on one, so each update
     * turns the page.
     */
    suspend fun advanceOnUpdate(widgetIds: IntArray, dataProvider: WidgetDataProvider) {
        for (id in widgetIds) {
            restoreIfNeeded(id)
            if (getCurrentBlock(id) == null) {
                saveBlockList(id, dataProvider.loadBlocks())
            } else {
                // Example: a widget at index 2 of 10 notes shows index 3 after the update. A
                // widget on the last note stays there, because moveToNext returns null.
                refreshBlockListKeepIndex(id, dataProvider.loadBlocks())
                moveToNext(id)
            }
        }
    }

    /** Reads the widget's kept list back when memory no longer holds it; notes deleted since are left out. */
    suspend fun restoreIfNeeded(widgetId: Int) {
        // The check and the insert hold the lock, but the load between them does not. A put made
        // meanwhile therefore wins over the restored state.
        if (synchronized(this) { cache.containsKey(widgetId) }) return
        val ids = prefs.getString("ids_$widgetId", null) ?: return
        // Ids that do not parse as Long are dropped.
        val blocks = loadBlocks(this, ids.split(',').mapNotNull { it.toLongOrNull() })
        synchronized(this) {
            if (!cache.containsKey(widgetId)) {
                // The stored index is clamped to the restored list, which is shorter when notes
                // were deleted.
                cache[widgetId] = CachedState(blocks, prefs.getInt("index_$widgetId", 0).coerceIn(0, maxOf(blocks.size - 1, 0)))
            }
        }
    }

    @Synchronized
    fun removeState(widgetId: Int) {
        cache.remove(widgetId)
        prefs.edit().remove("ids_$widgetId").remove("index_$widgetId").apply()
    }

    @Synchronized
    fun clearAll() {
        cache.clear()
        // This empties the whole "widget_state" file, and apply writes it asynchronously.
        prefs.edit().clear().apply()
    }

    @Synchronized
    private fun put(widgetId: Int, state: CachedState) {
        cache[widgetId] = state
        persist(widgetId, state)
    }

    private fun persist(widgetId: Int, state: CachedState) {
        // The ids are stored as comma-joined blockIds, which restoreIfNeeded parses back as Long.
        prefs.edit().putString("ids_$widgetId", state.blocks.joinToString(",") { it.blockId.toString() })
            .putInt("index_$widgetId", state.index).apply()
    }

    companion object {
        @Volatile
        private var instance: WidgetStateManager? = null

        /** The one manager of the running app. */
        fun getInstance(context: Context): WidgetStateManager = synchronized(this) {
            // A different application context is compared by identity and replaces the instance.
            instance?.takeIf { it.context === context.applicationContext }
                ?: WidgetStateManager(context.applicationContext).also { instance = it }
        }
    }
}
