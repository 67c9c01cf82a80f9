/*
 * Wraps the send intent in the system chooser, whose title is the same text as the subject line.
 */
package name.sydalia.think

import android.app.Activity
import android.content.Intent
import android.os.Build

/** Bug reports and suggestions: a message with the app's version and the device, sent through an app the user picks. */
object FeedbackHelper {

    fun openFeedback(activity: Activity) {
        // A null versionName becomes empty, so the footer then simply has no version after the
        // app's name.
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName.orEmpty()
        val text = "\n\n${activity.getString(R.string.app_name)} $version · Android ${Build.VERSION.RELEASE} · ${Build.MODEL}"
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "报错 / 优化反馈").putExtra(Intent.EXTRA_TEXT, text)
        activity.startActivity(Intent.createChooser(send, "报错 / 优化反馈"))
    }
}
