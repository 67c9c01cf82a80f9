/*
 * Sends broadcasts within the app. Every entry point builds an intent for an action, optionally
 * with a Serializable payload, and limits it to this app's package before sending.
 */
package name.sydalia.think

import android.content.Intent
import java.io.Serializable

/** Broadcasts an app action to the app's own receivers; a payload travels as the extra "data". */
object ActionBroadcaster {
    /**
     * A null payload still adds the "data" extra, holding null.
     */
    fun send(action: String, data: Serializable? = null) = send(Intent(action).putExtra("data", data))

    /** Sends the intent, with its extras, to the app's own receivers. */
    fun send(intent: Intent) {
        val app = App.instance()
        // The package limit keeps the broadcast inside the app, which matches receivers registered
        // as not exported.
        app.sendBroadcast(intent.setPackage(app.packageName))
    }

    fun post(action: String) = send(action)

    fun sendAction(action: String) = send(action)
    fun broadcast(action: String) = send(action)

    fun sendEvent(action: String) = send(action)

    /** Tells the screens that [settings] changed. */
    fun update(settings: AppSettings) = send(BroadcastActions.settingsChangedAction)
}

typealias EventCenter = ActionBroadcaster
typealias ActionBus = ActionBroadcaster

/** The actions of the app's broadcasts. */
class BroadcastActions {
    /**
     * Receivers filter on these strings, so senders and receivers must use the same values.
     */
    companion object {
        val toolbarChangedAction = "name.sydalia.action.toolbarChanged"
        const val blockUpdatedAction = "name.sydalia.action.blockUpdated"
        const val tagChangedAction = "name.sydalia.action.tagChanged"
        const val settingsChangedAction = "name.sydalia.action.settingsChanged"
    }
}
