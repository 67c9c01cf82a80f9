/*
 * Logs the confirmed retry, then hands the note id to the main activity's normal input view model,
 * which retries that note.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.main.input.InputVM

/**
 * 语音任务重试对话框的确定按钮监听器
 */
class RetryVoiceTaskListener(
    private val noteId: String,
    private val polishRetry: Boolean,
    private val activity: MainActivity
) : MaterialDialog.ClickListener {
    override fun onClick(v: View, dialog: MaterialDialog) {
        // Only the first six characters of the id are logged, so an id abcdef123 shows as abcdef.
        Logger.tag("VoiceTask").info("[VoiceTask] 用户确认重试: noteId=${noteId.take(6)}, polishRetry=$polishRetry")
        val vm: InputVM = activity.vmInputNormal
        vm.retryNote(noteId)
    }
}
