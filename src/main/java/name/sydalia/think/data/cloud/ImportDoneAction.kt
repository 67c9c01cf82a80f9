/*
 * Finishes a note import as a no-argument callback: it toasts the imported count, deletes the
 * temporary archive and extracted directory, hides loading on the settings fragment, then logs the
 * operation.
 */
package name.sydalia.think.data.cloud

import java.io.File
import name.sydalia.think.AppServices
import name.sydalia.think.FileUtils
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.OperatorType

class ImportDoneAction(
      private val fileList: List<Pair<File, String>>,
      private val destFile: File,
      private val destinationDirectory: File,
      private val settingFragment: ImportNoteActivity.SettingFragment
) :
      () -> Unit {

      override fun invoke() {
            ToastUtils.show("已导入${fileList.size}篇笔记")
            FileUtils.deleteFile(destFile)
            FileUtils.deleteFile(destinationDirectory)

            settingFragment.hideLoading()
            // The logged count uses the same fileList.size as the toast.
            AppServices.logOperation(
                  OperatorType.importZipBlock,
                  content = "导入了" + fileList.size + "篇笔记",
            )
      }
}
