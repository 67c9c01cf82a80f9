/*
 * Tells the user a zip import failed because the archive could not be parsed.
 */
package name.sydalia.think.data.cloud

import name.sydalia.think.ToastUtils

class ZipImportErrorAction {

  /**
   * Only shows a toast; any loading indicator is left as it is.
   */
  fun invoke() {
    ToastUtils.show("导入失败：压缩包解析异常")
  }
}
