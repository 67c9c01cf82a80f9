/*
 * Extends the app's screen base with toolbar and window helpers, plus one broadcast receiver that
 * forwards every registered action to dispatchAction until onDestroy unregisters it.
 */
package name.sydalia.base

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import name.sydalia.think.BaseActivity2

/** Base of the upload screens: the app's screen base, with the app actions a screen listens to while it lives. */
abstract class BaseActivity : BaseActivity2() {

    private var receiver: BroadcastReceiver? = null

    fun initToolBar(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun initStatusBar() = setupWindow()

    open fun initViews() {}

    /** Hands each app broadcast of [action] to [dispatchAction] until the screen is destroyed. */
    fun registerAction(action: String) {
        // One receiver object serves every registered action, so the single unregister in
        // onDestroy drops all of them.
        val receiver = receiver ?: object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = dispatchAction(intent.action, intent)
        }.also { receiver = it }
        // Not exported: broadcasts from other apps do not reach this receiver.
        ContextCompat.registerReceiver(this, receiver, IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    open fun dispatchAction(action: String?, intent: Intent) {}

    override fun onDestroy() {
        // The null check skips screens that never registered an action, because unregistering a
        // receiver that was never registered throws.
        receiver?.let { unregisterReceiver(it) }
        super.onDestroy()
    }
}
