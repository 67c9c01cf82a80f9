/*
 * Sets an activity's status bar colour through its window.
 */
package name.sydalia.think

import android.app.Activity
import androidx.annotation.ColorInt

object StatusBarUtils {

    fun setColor(activity: Activity, @ColorInt color: Int) {
        activity.window.statusBarColor = color
    }
}
