/*
 * Groups a note card's click actions. Links and tags forward to the ActionHub.Handler by default,
 * while opening the detail starts NoteDetailActivity. Subclasses override only what they need.
 */
package name.sydalia.think

import android.content.Context
import android.view.View
import name.sydalia.base.entity.Wrap
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.entity.XBlock

object RecordActions {

    /** What the parts of a note card do; by default they go to [handler]. */
    abstract class OnItemViewClickListener(private val handler: ActionHub.Handler, val mode: ClickMode) {

        /**
         * The default uses only entity and the view's context. from and highKey matter only to
         * overrides.
         */
        open fun openDetail(entity: XBlock, view: View, from: Wrap.DetailPageFrom, highKey: String) {
            NoteDetailActivity.startWithBlock(view.context, entity)
        }

        open fun openLink(context: Context, id: Long, linkTitle: String) {
            handler.handleLinkClick(context, id, linkTitle)
        }

        open fun openTag(id: Long, tagString: String) {
            handler.handleTagClick(id, tagString)
        }
    }
}
