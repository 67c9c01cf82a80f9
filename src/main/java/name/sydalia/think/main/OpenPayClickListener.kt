/*
 * Opens the payment screen from the main activity when its view is clicked.
 */
package name.sydalia.think.main

import android.view.View
import name.sydalia.account.pay.PayActivity

class OpenPayClickListener(private val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        PayActivity.launch(activity)
    }
}
