/*
 * Loads one level of the tag tree into allTag and writes a new order back. render reads all tags
 * and their note counts once. It keeps the non-box tags whose parent is the given tag, or 0 at the
 * root, and gives each one its direct children and its count. saveSort stores list positions as
 * sort values, reloads TagNames, then fires saveSortEvent.
 */
package name.sydalia.think

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XTag

/** One level of the tag tree for SortTagActivity: the root tags, or the sub-tags of the tag passed as "entity". */
class TagViewModel : ViewModel() {

    val allTag = MutableLiveData<List<XTag>>()
    /** A tag the list leaves out. */
    val ignoreTag = MutableLiveData<XTag>()
    val saveSortEvent = MutableLiveData<Unit>()
    val scrollToTagEvent = MutableLiveData<XTag>()

    fun render(intent: Intent) {
        val master = intent.getSerializableExtra("entity") as? XTag
        viewModelScope.launch {
            val tags = App.database.tagDao().all().filter { !it.isBox }
            // With no "entity" extra this is the root level, the tags whose parentId is 0.
            val level = tags.filter { it.parentId == (master?.tagId ?: 0L) }
            val counts = App.database.tagRefDao().getTagCounts().associate { it.tagId to it.count }
            level.forEach { tag ->
                tag.subCard = tags.filter { it.parentId == tag.tagId }
                // A tag with no entry in the counts gets 0.
                tag.blockCount = counts[tag.tagId] ?: 0
            }
            allTag.value = level
        }
    }

    /** Stores [list]'s order as the tags' places. */
    fun saveSort(list: List<XTag>) {
        // A copy, so later changes to the caller's list do not alter what is stored.
        val tags = list.toList()
        viewModelScope.launch {
            // The position becomes the sort value: the first tag gets 0, the second 1.
            tags.forEachIndexed { index, tag -> App.database.tagDao().updateSort(tag.tagId, index) }
            TagNames.reload()
            saveSortEvent.value = Unit
        }
    }

    fun realScrollToTag(tag: XTag) {
        scrollToTagEvent.value = tag
    }
}
