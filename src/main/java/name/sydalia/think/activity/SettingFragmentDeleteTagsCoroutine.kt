/*
 * Deletes each given tag in the database and records a matching delete action for it. After the
 * loop, it switches to the main thread to show a toast and broadcast a tag-change notice.
 */
package name.sydalia.think.activity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.App
import name.sydalia.think.AppServices
import name.sydalia.think.BackupManager
import name.sydalia.think.BroadcastActions
import name.sydalia.think.Logger
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.XTag

class SettingFragmentDeleteTagsCoroutine(private val result: List<XTag>) {
    suspend fun run() {
        for (tag in result) {
            App.getInstance().tagDao().deleteTag(tag)
            // Each deleted tag is also stored as an action in the db
            Logger.tag(BackupManager.getLogTag()).e("mergeWebDAVTagData 时删除标签  增加 action 到 db ")
            val action = AppServices.tagDeleteAction(tag.tagId)
            App.getInstance().actionDao().insert(action)
        }
        // This block runs after every tag is handled, and also for an empty list. It is launched
        // on GlobalScope, so it is not tied to the caller's lifecycle.
        GlobalScope.launch(Dispatchers.Main) {
             ToastUtils.show (( "删除完毕"))
            ActionBroadcaster.send (BroadcastActions.tagChangedAction)
        }
    }
}
