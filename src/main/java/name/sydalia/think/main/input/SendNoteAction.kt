/*
 * Wraps the quick-input activity as a no-argument function that makes it send the note when
 * invoked.
 */
package name.sydalia.think.main.input

internal class SendNoteAction(
    private val activity: QuickInputActivity
) : () -> Unit {
    /**
     * Sends the note through the activity.
     */
    override fun invoke() {
        QuickInputActivity.triggerSend(activity)
    }
}
