/*
 * Tip click listener that does nothing, for tips that need no action.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.think.TipFragment

class EmptyTipClickListener : TipFragment.ClickListener {
    override fun onClick(view: View, tipFragment: TipFragment) {

    }
}
