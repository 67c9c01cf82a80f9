/*
 * Applies the sync mode chosen before the tip was shown, then calls the restart helper on the main
 * activity with the app's current mode.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.TipFragment

class ConfirmTipClickListener(private val syncMode: String, private val activity: MainActivity) :
    TipFragment.ClickListener {
    override fun onClick(view: View, tipFragment: TipFragment) {
        // This must run before the restart below, which is the last step of the click.
        AppServices.storage.setSyncMode(syncMode)
        KeyboardUtils.restart(activity, AppSettings.AppHolder.currentMode)
    }
}
