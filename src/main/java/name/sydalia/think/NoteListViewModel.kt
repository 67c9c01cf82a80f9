/*
 * Holds the notes for a review list. setRule loads them in viewModelScope and posts them to the
 * LiveData, replacing any earlier list.
 */
package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewRule

/**
 * The notes a review rule selects: notes published in the rule's time range (comments too unless
 * the rule ignores them), oldest first, archived ones only when the rule shows them, and with one
 * of its tags when it names any.
 */
class NoteListViewModel : ViewModel() {

    private val blocks = MutableLiveData<List<XBlock>>()

    fun getBlocks(): LiveData<List<XBlock>> = blocks

    fun setRule(rule: ReviewRule) {
        viewModelScope.launch {
            // The data-studio setting is passed along, but loadReviewBlocks does not use it.
            blocks.value = BiLinkRepository.loadReviewBlocks(rule, AppSettings.instance().datastudioEnable())
        }
    }
}
