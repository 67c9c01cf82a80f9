/*
 * Keeps the app lock's state in two fields: started counts the started activities, and unlocked
 * records whether the lock was passed. Activity lifecycle callbacks and a private broadcast update
 * them. Each time MainActivity resumes while the lock is closed, the lock screen chosen by the
 * settings is started over it. A broadcast of the lock-state action, or onPassSet, opens the lock.
 * When the last started activity stops under the "resume" lock type, the lock closes again.
 * install must run before the first activity starts, so that every start is counted.
 */
package name.sydalia.think

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.core.content.ContextCompat
import name.sydalia.think.activity.PassFingerLockActivity
import name.sydalia.think.activity.PassNumberLockActivity
import name.sydalia.think.main.MainActivity

/**
 * The app lock. While the fingerprint lock or the password lock is on, the home screen is covered by its lock
 * screen until that is opened: once per start of the app, or each time the app comes back to the front when
 * the lock type says so.
 */
object LockHelper {
    /**
     * The lock-type value that closes the lock whenever the app leaves the front.
     */
    private const val LOCK_ON_RESUME = "resume"

    private var unlocked = false
    /**
     * Activities between onStart and onStop. It falls to 0 only when no screen of the app is
     * visible.
     */
    private var started = 0

    fun install(app: Application) {
        unlocked = false
        started = 0
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                unlocked = true
            }
        }
        // Not exported, so only broadcasts from within the app reach the receiver.
        ContextCompat.registerReceiver(app, receiver, IntentFilter(AppSettings.lockState()), ContextCompat.RECEIVER_NOT_EXPORTED)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityResumed(activity: Activity) {
                // Checked on every resume, so the lock screen comes back each time MainActivity
                // returns while unlocked is false.
                if (activity is MainActivity) lockScreen(activity)?.let(activity::startActivity)
            }

            override fun onActivityStarted(activity: Activity) {
                started++
            }

            override fun onActivityStopped(activity: Activity) {
                started--
                if (started == 0 && appPrefs().getString(CloudSettings.Keys.lockTypeListKey(), null) == LOCK_ON_RESUME) {
                    unlocked = false
                }
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
    }

    private fun lockScreen(context: Context): Intent? {
        val prefs = appPrefs()
        return when {
            unlocked -> null
            // The fingerprint lock wins. The password lock applies only while a password is
            // stored.
            prefs.getBoolean(CloudSettings.Keys.fingerprintSwitchKey(), false) -> PassFingerLockActivity.createIntent(context)
            prefs.getBoolean(CloudSettings.Keys.passwordSwitchKey(), false) && !CloudSettings().getPassword().isNullOrEmpty() ->
                PassNumberLockActivity.createCheckIntent(context)
            else -> null
        }
    }

    /** A password just set counts as entered: the lock stays open for this run. */
    fun onPassSet() {
        unlocked = true
    }
}
