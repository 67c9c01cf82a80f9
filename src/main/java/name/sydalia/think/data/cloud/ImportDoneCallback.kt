/*
 * Callback that shows a completion toast, then has the settings fragment finish the import.
 */
package name.sydalia.think.data.cloud

import name.sydalia.think.ToastUtils

internal class ImportDoneCallback(private val fragment: ImportNoteActivity.SettingFragment) :
    () -> Unit {
    override fun invoke() {
        ToastUtils.show("导入完毕")
        fragment.finishImport()
    }
}
