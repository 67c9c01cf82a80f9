/*
 * Launches the labs settings screen from the main activity on click, using an explicit intent with
 * no extras.
 */
package name.sydalia.think.main

import android.content.Intent
import android.view.View
import name.sydalia.think.activity.SettingLabsActivity

class OpenLabsClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val intent = Intent(activity, SettingLabsActivity::class.java)
        activity.startActivity(intent)
    }
}
