package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewRule
import java.util.Date

/**
 * The notes a review rule selects: top-level notes published in the rule's time range, oldest
 * first, archived ones only when the rule shows them, and with one of its tags when it names any.
 */
class NoteListViewModel : ViewModel() {

    private val blocks = MutableLiveData<List<XBlock>>()

    fun getBlocks(): LiveData<List<XBlock>> = blocks

    fun setRule(rule: ReviewRule) {
        viewModelScope.launch {
            val start = rule.getStartTime() ?: Date(0)
            val end = rule.getEndTime() ?: Date(Long.MAX_VALUE)
            val tags = rule.mSelectTags.map { "#" + it.tag }
            blocks.value = App.instance().blockRepository().getBlocksBetween(start, end).filter { note ->
                (note.parentId ?: 0L) <= 0 && (rule.isShowArchived || !note.isArchived) &&
                    (tags.isEmpty() || MarkdownUtils.parseTags(note.content).any { it in tags })
            }.take(rule.takeCount)
        }
    }
}
