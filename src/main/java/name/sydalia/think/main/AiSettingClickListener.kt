/*
 * Opens the AI settings screen from the main activity whenever the attached view is clicked.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.ai.AiSettingActivity

class AiSettingClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        AiSettingActivity.start(activity)
    }
}
