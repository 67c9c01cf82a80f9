/*
 * On a tag click, sends the tag's string to the view model's tag-note events, refreshes the
 * activity's tags and logs the tag's name.
 */
package name.sydalia.think.main

import name.sydalia.think.MainViewModel
import name.sydalia.think.entity.XTag

class TagNoteHandler(private val viewModel: MainViewModel, private val activity: MainActivity) : (XTag) -> Unit {
    override fun invoke(tag: XTag) {
        viewModel.getTagNoteEvents().send(tag.getTagString(false))
        activity.refreshTags()
        activity.logMessage("mClickTagNote ${tag.name}")
    }
}
