/*
 * Ends a JSON backup import: it shows the result message, broadcasts the import action, and
 * through finishImport hides the loading and resets the picker flag.
 */
package name.sydalia.think.data.cloud

import java.io.File
import name.sydalia.base.entity.ActionResult
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.ToastUtils

internal fun finishJsonImport(
    result: ActionResult,
    fragment: ImportNoteActivity.SettingFragment,
    tempFile: File
) {
    ToastUtils.show(result.msg)
    ActionBroadcaster.send("name.sydalia.action.import")
    fragment.finishImport()
    // The temp file is deleted only when parsing succeeded.
    if (result.isSuccess) {
        tempFile.delete()
    }
}
