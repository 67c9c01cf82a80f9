/*
 * Keeps the review rule screen's tag picks and saved rule as streams it can observe. Picks arrive
 * on the inherited selectTagChannel. restoreSelectedTags sends its tags onto that same channel, so
 * the screen treats a restored list like a fresh pick.
 */
package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.main.input.tag.TagSelectActivity

/**
 * The review rule screen's model: the tags picked for the rule (in TagSelectActivity, or read back
 * from the saved rule) and the rule the screen saved.
 */
class PatchEvents : SelectTagReceiver() {

    /**
     * reviewRuleEvent hands out this same channel object, so every caller sends on and listens to
     * one stream.
     */
    private val ruleEvent = EventChannel<ReviewRule>()

    fun selectedTags(): LiveData<Wrap.ActionSelectTag> = selectTagChannel

    fun reviewRuleEvent(): EventChannel<ReviewRule> = ruleEvent

    /** Shows the saved rule's tags again, as they stand in the database (deleted ones are left out). */
    fun restoreSelectedTags(tags: MutableList<Wrap.SelectTag>) {
        viewModelScope.launch {
            // Each tag is looked up by its id. mapNotNull drops the ones findById no longer
            // returns, so a rule saved with three tags, one since deleted, restores two.
            val list = tags.mapNotNull { App.database.tagDao().findById(it.tagId) }.toMutableList()
            selectTagChannel.send(Wrap.ActionSelectTag(TagSelectActivity.defaultSource(), list))
        }
    }
}
