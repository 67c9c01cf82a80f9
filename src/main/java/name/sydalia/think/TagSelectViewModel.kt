/*
 * Backs the tag picker: it loads tags, marks those the caller preselected, shapes them into a
 * root-level tree, and answers search queries. handleIntent fills selectedTags with the marked
 * tree across all workspaces. search fills searchResult for one workspace, either as the whole
 * tree or as a flat list of matches, and also works out whether the query could become a new tag.
 * Box tags are always left out.
 */
package name.sydalia.think

import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XTag

/** The tags of TagSelectActivity: the tree of all tags, and the matches of a search. */
class TagSelectViewModel : ViewModel() {

    val selectedTags = MutableLiveData<List<XTag>>()
    val searchResult = MutableLiveData<List<XTag>>()
    /** Whether confirming makes sense: the search text matches tags or can become a new one. */
    val canAddNewState = MutableLiveData<Boolean>()
    /** Whether the search text can become a new tag. */
    var canAddNew = false
    var selected: List<XTag> = emptyList()
    private var searchJob: Job? = null

    private suspend fun tags(workspaceId: Long?) =
        App.database.tagDao().all().filter { !it.isBox && (workspaceId == null || it.workspaceId == workspaceId) }

    /** Root tags with their sub-tags under subCard. */
    private fun tree(all: List<XTag>): List<XTag> {
        // Mutates the shared XTag objects by setting subCard to each one's direct children. Only
        // tags with parentId 0 are returned as roots, so a tag whose parent is not in the list
        // appears nowhere.
        all.forEach { tag -> tag.subCard = all.filter { it.parentId == tag.tagId } }
        return all.filter { it.parentId == 0L }
    }

    /** Shows every tag; those whose ids the caller passed as "entity" come marked. */
    fun handleIntent(intent: Intent) {
        // The extra is read as a list of tag ids. A missing extra, or one that is not an
        // ArrayList, means nothing is preselected.
        val ids = (intent.getSerializableExtra("entity") as? ArrayList<*>).orEmpty()
        viewModelScope.launch {
            val all = tags(null)
            // Flags are set before tree is built, and the tree reuses the same objects, so marks
            // show at every depth.
            all.forEach { it.isSelect = it.tagId in ids }
            selectedTags.value = tree(all)
        }
    }

    fun updateSelectedTags(tags: List<XTag>) {
        selected = tags
    }

    fun search(workspaceId: Long, query: String) {
        // Every "#" is removed, not just a leading one, and surrounding spaces are trimmed. For
        // example, "#Work " becomes "Work".
        val q = query.replace("#", "").trim()
        // A newer search replaces one still running, so an older result never lands last.
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            val all = tags(workspaceId)
            // An empty query shows the full tree. Otherwise matching is a flat, case-insensitive
            // substring match over every tag at any depth.
            val result = if (q.isEmpty()) tree(all) else all.filter { it.name.contains(q, ignoreCase = true) }
            // The existence check is case-sensitive. With only "work" stored, the query "Work"
            // both matches it and counts as new, and a query containing a space can never become a
            // tag.
            canAddNew = q.isNotEmpty() && !q.contains(' ') && all.none { it.name == q }
            searchResult.value = result
            // An empty query is confirmable too, since it shows the whole tree.
            canAddNewState.value = canAddNew || result.isNotEmpty() || q.isEmpty()
        }
    }
}
