/*
 * Runs on the main thread after a diary import succeeds: it shows a toast, requests a data sync,
 * hides the loading and logs the import as an operation.
 */
package name.sydalia.think.data.cloud

import java.util.Date
import name.sydalia.think.AppServices
import name.sydalia.think.ToastUtils
import name.sydalia.think.entity.OperatorType

class DiaryImportDoneAction(
      private val settingFragment: ImportNoteActivity.SettingFragment,
      private val noteList: List<Pair<String, Date>>
) {

      fun invoke() {
            ToastUtils.show("导入一本日记完毕")
            // Sync is requested before loading is hidden; the log records noteList.size, so an
            // empty list logs zero.
            AppServices.syncData()
            settingFragment.hideLoading()
            AppServices.logOperation(
                  OperatorType.importYibenBlock,
                  content = "导入了" + noteList.size + "篇笔记",
            )
      }
}
