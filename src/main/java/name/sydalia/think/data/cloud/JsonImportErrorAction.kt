/*
 * Reports a failed JSON import by hiding the fragment's loading state and showing an error toast.
 */
package name.sydalia.think.data.cloud

import name.sydalia.think.ToastUtils

class JsonImportErrorAction(private val settingFragment: ImportNoteActivity.SettingFragment) {

      fun invoke() {
            // Unlike ZipImportErrorAction, this also hides the loading state before the toast.
            settingFragment.hideLoading()
            ToastUtils.show("导入数据流异常，请检查")
      }
}
