/*
 * Runs once a note send has finished. It restores the send button and shows a toast chosen by the
 * sync flag. It then notifies listeners of the change, applies the theme, and closes the activity.
 * Last, it triggers the follow-up task unless settings disable it.
 */
package name.sydalia.think.main.input

import kotlin.jvm.internal.Ref
import name.sydalia.think.AppConfig
import name.sydalia.think.DataCenter
import name.sydalia.think.FollowUpTask
import name.sydalia.think.R
import name.sydalia.think.ThemeApplier
import name.sydalia.think.Toaster

internal class SendNoteResultSuspend(
    private val activity: QuickInputActivity,
    private val syncSuccess: Ref.BooleanRef
) {
    suspend fun invokeSuspend() {
        QuickInputActivity.getToolbarController(activity).restoreSendButton()
    if (syncSuccess.element) {
        Toaster.ToastUtilsHolder.showRes(R.string.toast_saved)
    } else {
        // This is the false branch: the note was saved locally but the cloud sync failed, and the
        // text tells the user it will be retried later.
        Toaster.ToastUtilsHolder.showText("已保存，云同步失败，稍后重试")
    }
    DataCenter.AppServicesHolder.notifyChanged()
    ThemeApplier.applyTo(activity)
    activity.finish()
    // The follow-up is triggered after finish(), so it runs whether or not the activity is still
    // on screen.
    if (!AppConfig.AppHolder.settings().isFollowUpDisabled()) {
        FollowUpTask.trigger()
    }
    }
}
