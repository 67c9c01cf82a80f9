/*
 * Reloads tags from the repository and keeps only those whose isBox() is false, then passes them
 * through f60.T5 and saves the result back. It then groups them into names and a name-to-set map
 * with groupTags, replaces the app-wide tag map with that grouping, and logs how many groups it
 * holds.
 */
package name.sydalia.think.main.input

import name.sydalia.think.DataCenter
import name.sydalia.think.LogHelper
import name.sydalia.think.TagRepository
import name.sydalia.think.ThinkApp
import name.sydalia.think.f60

internal class LoadTagsSuspend(
    private val tagRepo: TagRepository,
    private val activity: QuickInputActivity
) {
    suspend fun invokeSuspend() {
    val tagArray = f60.T5(tagRepo.queryTags().filter { !it.isBox() })
    tagRepo.saveTags(tagArray)
    val tagNames = ArrayList<String>()
    val tagResolved = LinkedHashMap<String, HashSet<String>>()
    // fills tagNames and tagResolved from the given tags
    DataCenter.AppServicesHolder.groupTags(tagNames, tagResolved, f60.T5(tagArray))
    // The map is cleared before putAll, so a tag that no longer exists does not keep its old entry
    // in the shared map.
    ThinkApp.tagMap().clear()
    ThinkApp.tagMap().putAll(tagResolved)
    LogHelper.tag(QuickInputActivity.getLogTag(activity)).log("tags size is ${tagResolved.size}")
    }
}
