package name.sydalia.think.data.export

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import name.sydalia.think.ap2
import name.sydalia.think.ro2
import name.sydalia.think.wo2

class BackupAndRecoveryActivity{

    class SettingFragment {

        private var backup: ap2? = null

        private fun prepareSend() {
            showProgress()
            // Building the archive runs on the IO dispatcher so the main thread stays responsive.
            CoroutineScope(Dispatchers.IO).launch {
                // A null backup also yields null here, which shows the failure message.
                val zipFile = backup?.l()
                // Progress dismissal and context access must happen on the main thread.
                GlobalScope.launch(Dispatchers.Main) {
                    dismissProgress()
                    if (zipFile != null) {
                        ro2.m(requireContext(), zipFile.absolutePath)
                    } else {
                        wo2.b("导出失败")
                    }
                }
            }
        }

    }
}
