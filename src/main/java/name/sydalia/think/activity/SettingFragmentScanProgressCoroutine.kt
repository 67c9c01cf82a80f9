/*
 * Replaces the fragment's loading text with a fixed prefix followed by the progress string.
 */
package name.sydalia.think.activity

class SettingFragmentScanProgressCoroutine(
    private val fragment: SettingLabsActivity.SettingFragment,
    private val progressString: String
) {
    fun run() {
        fragment.showLoading("重新关联中 " + progressString)
    }
}
