/*
 * Ends a JSON import whatever its outcome: the result's message is shown as a toast, the import
 * action is broadcast and the fragment's loading state is hidden, while the temporary import file
 * is removed only on success.
 */
package name.sydalia.think.data.cloud

import java.io.File
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.ToastUtils

class JsonImportResultAction(
      private val result: ActionResult,
      private val settingFragment: ImportNoteActivity.SettingFragment,
      private val tempFile: File
) {

      fun invoke() {
            ToastUtils.show(result.getMsg())
            ActionBroadcaster.broadcast("name.sydalia.action.import")
            settingFragment.hideLoading()
            // tempFile is kept on failure, while the toast, broadcast and hidden loading happen
            // either way.
            if (result.isSuccess()) {
                  tempFile.delete()
            }
      }
}
