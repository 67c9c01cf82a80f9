package name.sydalia.think.data.lite

import android.view.View
import name.sydalia.think.TipFragment

/**
 * A no-op implementation of TipFragment.ClickListener.
 */
class EmptyTipClickListener : TipFragment.ClickListener {
    override fun onClick(view: View, tipFragment: TipFragment) {
        // Clicking the tip does nothing.
    }
}
