package name.sydalia.think.data.export

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import name.sydalia.think.BackupRestorer
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.FileOpener
import name.sydalia.think.ToastUtils

class BackupAndRecoveryActivity{

    class SettingFragment : BaseSettingActivity.BaseSettingFragment() {

        private var backup: BackupRestorer? = null

        // The archive comes from this fragment's own backup, made once it is attached.
        override fun createPresenter() {
            backup = BackupRestorer(requireActivity())
        }

        private fun prepareSend() {
            showProgress("导出中...")
            // Building the archive runs on the IO dispatcher so the main thread stays responsive.
            lifecycleScope.launch(Dispatchers.IO) {
                // A null backup also yields null here, which shows the failure message.
                val zipFile = backup?.createBackupFile(true)
                // Progress dismissal and context access must happen on the main thread, and only
                // while the fragment's screen is open.
                launch(Dispatchers.Main) {
                    hideLoading()
                    if (zipFile != null) {
                        FileOpener.sendFile(requireContext(), zipFile.absolutePath)
                    } else {
                        ToastUtils.show("导出失败")
                    }
                }
            }
        }

    }
}
