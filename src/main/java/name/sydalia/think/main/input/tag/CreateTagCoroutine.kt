/*
 * Creates a tag from the typed text, saves it, hands it to callAddSelectedTagView, and reports the
 * change to the activity's listener. It then clears the input box, hides the keyboard and scrolls
 * the list to the top. run is a suspend function, so it must be called from a coroutine.
 */
package name.sydalia.think.main.input.tag

import name.sydalia.think.AppServices
import name.sydalia.think.TagStore
import name.sydalia.think.Logger
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.entity.XTag

//创建新标签, 并选中
class CreateTagCoroutine(
    private val tagString: String,
    private val activity: TagSelectActivity
) {

    suspend fun run() {
        val mTagRepo = AppServices.tagRepo()
        val list = mutableListOf<XTag>()
        mTagRepo.addTag(tagString, false, list)
        // addTag fills the list passed in; last() throws NoSuchElementException if it stays empty.
        val lastTag = list.last()
        mTagRepo.saveTag(lastTag)
        TagStore.notifyChanged()
        callAddSelectedTagView(activity, activity, lastTag)

        getMAdapter(activity).notifyDataSetChanged()
        Logger.tag("TagSelect").log("新建标签完成 tag=#$tagString tagId=${lastTag.tagId} 选中数=${getSelectedTagList(activity).size}")
        activity.getTagSelectListener()?.onSelectedTagsChanged(getSelectedTagList(activity))

        //重新选中
        val list1 = getMFlattener(activity).items().filter { it.isSelected() && it.isSelectable() }
        // Keeps ids of items that are both selected and selectable, as a set so duplicates
        // collapse.
        val res = list1.map { it.tag().tagId }.toSet()
        activity.getTagSelectListener()?.onTagCreated(lastTag.tagId, res)
        getEtTagInput(activity).setText("")
        KeyboardUtils.hideSoftInput(getEtTagInput(activity))
        getRvTagList(activity).scrollToPosition(0)
    }
}
