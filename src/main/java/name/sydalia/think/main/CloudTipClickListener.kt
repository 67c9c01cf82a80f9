/*
 * When the tip is clicked, stores the state of its don't-show-again checkbox as the
 * cloud-tip-hidden setting.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.AppSettings
import name.sydalia.think.TipFragment

class CloudTipClickListener : TipFragment.ClickListener {
    override fun onClick(view: View, tipFragment: TipFragment) {
        // An unchecked box writes false, which shows the tip again.
        val isChecked = tipFragment.isDontShowAgain()
        AppSettings.AppHolder.instance.setCloudTipHidden(isChecked)
    }
}
