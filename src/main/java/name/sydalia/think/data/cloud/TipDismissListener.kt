package name.sydalia.think.data.cloud

import android.view.View
import name.sydalia.think.TipFragment

/**
 * For tips that need a listener but whose click should cause nothing.
 */
class TipDismissListener : TipFragment.ClickListener {

  override fun onClick(view: View, tipFragment: TipFragment) {
    // Nothing to do on click.
  }
}
