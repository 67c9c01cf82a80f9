package name.sydalia.think

import android.content.Intent

/** Broadcasts an app action to the app's own receivers. */
object ActionBroadcaster {
    fun send(action: String) = send(Intent(action))

    /** Sends the intent, with its extras, to the app's own receivers. */
    fun send(intent: Intent) {
        val app = App.instance()
        app.sendBroadcast(intent.setPackage(app.packageName))
    }

    fun post(action: String) = send(action)
}
