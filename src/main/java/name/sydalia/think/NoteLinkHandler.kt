/*
 * Routes clicks in rendered notes. A link click opens the note by id. A tag click opens the note
 * list through a review rule that selects just that tag.
 */
package name.sydalia.think

import android.content.Context
import android.content.Intent
import name.sydalia.base.entity.Wrap
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.data.summary.NoteListActivity
import name.sydalia.think.entity.review.ReviewRule

/** The app's handler of link and tag clicks: a link opens its note, a tag the list of its notes. */
class NoteLinkHandler(private val app: App) : ActionHub.Handler {

    override fun handleLinkClick(context: Context, id: Long, title: String) {
        NoteDetailActivity.startById(context, id)
    }

    override fun handleTagClick(id: Long, tag: String) {
        // The tag is stored without '#'; loadReviewBlocks adds the '#' when it matches.
        val rule = ReviewRule().apply { mSelectTags.add(Wrap.SelectTag(tag, 0)) }
        // Starting an activity from the application context needs FLAG_ACTIVITY_NEW_TASK, so this
        // wrapper adds the flag to every intent started through it.
        val context = object : android.content.ContextWrapper(app) {
            override fun startActivity(intent: Intent) = super.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        NoteListActivity.start(context, "#$tag", rule)
    }
}
