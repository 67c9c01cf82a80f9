package name.sydalia.think.main.input

internal class ClearInputLambda(
    private val activity: QuickInputActivity
) : () -> Unit {
    /**
     * This sends the note through the activity; it does not clear input itself.
     */
    override fun invoke() {
        QuickInputActivity.triggerSend(activity)
    }
}
