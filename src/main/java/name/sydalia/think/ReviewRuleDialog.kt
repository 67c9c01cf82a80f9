/*
 * A multi-choice dialog over every tag that is not a box, with an optional attachment row at the
 * end. It reads the tags when the dialog is built and checks those the rule already selects. On
 * confirm it rewrites the rule's selected tags, tag scope and attachment flag, then passes that
 * same rule object to the callback. newInstance sets the rule, flag and callback directly on the
 * fragment.
 */
package name.sydalia.think

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.entity.review.ReviewTagScope

/**
 * Picks the tags a rule selects (none: all notes) and gives the changed rule to the callback on confirm. With
 * [showAttachment] the rule's "with attachments" flag is offered too.
 */
class ReviewRuleDialog : DialogFragment() {

    private lateinit var rule: ReviewRule
    private var showAttachment = false
    private var callback: ResultCallback<ReviewRule>? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val tags = runBlocking(Dispatchers.IO) { App.database.tagDao().all().filter { !it.isBox } }
        // When the attachment row is shown it is always last, so index tags.size refers to it.
        val names = tags.map { "#" + it.name } + if (showAttachment) listOf(getString(R.string.review_rule_dialog_attachment)) else emptyList()
        val checked = BooleanArray(names.size) { i ->
            if (i < tags.size) rule.mSelectTags.any { it.tag == tags[i].name } else rule.isContainsAttach
        }
        return AlertDialog.Builder(requireContext()).setTitle(R.string.review_rule_dialog_title)
            .setMultiChoiceItems(names.toTypedArray(), checked) { _, i, isChecked -> checked[i] = isChecked }
            .setPositiveButton(R.string.action_confirm) { _, _ ->
                rule.mSelectTags = tags.filterIndexed { i, _ -> checked[i] }.map { Wrap.SelectTag(it.name, it.tagId) }.toMutableList()
                // Picking no tag sets the scope to All.
                rule.mTagScope = if (rule.mSelectTags.isEmpty()) ReviewTagScope.All else ReviewTagScope.Selected
                if (showAttachment) rule.isContainsAttach = checked.last()
                callback?.onResult(rule)
            }
            .setNegativeButton(R.string.action_cancel, null).create()
    }

    companion object {
        fun newInstance(rule: ReviewRule, showAttachment: Boolean, callback: ResultCallback<ReviewRule>) = ReviewRuleDialog().apply {
            this.rule = rule
            this.showAttachment = showAttachment
            this.callback = callback
        }
    }
}
