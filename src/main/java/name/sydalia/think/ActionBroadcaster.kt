package name.sydalia.think

import android.content.Intent

/** Broadcasts an app action to the app's own receivers. */
object ActionBroadcaster {
    fun send(action: String) {
        val app = App.instance()
        app.sendBroadcast(Intent(action).setPackage(app.packageName))
    }

    fun post(action: String) = send(action)
}
