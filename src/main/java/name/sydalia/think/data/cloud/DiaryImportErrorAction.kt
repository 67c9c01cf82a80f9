/*
 * Used when a diary import fails; the caller hides the loading first.
 */
package name.sydalia.think.data.cloud

import name.sydalia.think.ToastUtils

class DiaryImportErrorAction {

  /**
   * Shows a generic toast only; the loading state is left untouched.
   */
  fun invoke() {
    ToastUtils.show("导入异常")
  }
}
