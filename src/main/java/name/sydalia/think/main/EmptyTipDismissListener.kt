/*
 * Tip click listener with an empty body, so clicks have no effect.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.TipFragment

class EmptyTipDismissListener : TipFragment.ClickListener {
    override fun onClick(view: View, tipFragment: TipFragment) {

    }
}
