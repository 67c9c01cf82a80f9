/*
 * Applies tags chosen in the tag picker, depending on where the picker was opened from: to the
 * block of the current tag menu, or to the blocks selected on the page.
 */
package name.sydalia.think.main

import name.sydalia.think.MainViewModel
import name.sydalia.base.entity.Wrap
import name.sydalia.think.main.input.tag.TagSelectActivity

class SelectTagHandler(private val viewModel: MainViewModel, private val activity: MainActivity) : (Wrap.ActionSelectTag) -> Unit {
    override fun invoke(tag: Wrap.ActionSelectTag) {
        val from = tag.from
        val list = tag.list
        // A tag choice from any other origin is ignored.
        if (from == TagSelectActivity.fromMenuSelectTag) {
            (viewModel.getTagBlock().value?.mBlock)?.let { block ->
                activity.addTagsToBlock(block, list)
            }
        } else if (from == TagSelectActivity.fromSelectTagPatch) {
            // A null selection, null blocks or an empty list skip the adding step, but the
            // selection is still reset afterwards.
            activity.getPageSelection()?.blocks?.let { blocks ->
                if (blocks.isNotEmpty()) {
                    activity.addTagsToBlocks(blocks, list)
                }
            }
            activity.vmMain.resetSelection()
        }
    }
}
