package name.sydalia.account.pay

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar

/**
 * Stand-in for the PRO pay screen and its billing service, which are not rebuilt here: it says that PRO
 * cannot be bought in this build, and sells nothing.
 */
class PayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "PRO"
        setContentView(TextView(this).apply {
            text = "此版本不提供购买"
            gravity = Gravity.CENTER
        })
    }

    companion object {
        const val EXTRA_FROM = "from"

        fun start(context: Context, from: Int = 2) =
            context.startActivity(Intent(context, PayActivity::class.java).putExtra(EXTRA_FROM, from))

        fun launch(activity: Activity) = start(activity)

        /** Tells, under [anchor], that a feature is for PRO, with a way to this screen. */
        fun showProPrompt(anchor: View, message: String) =
            Snackbar.make(anchor, message, Snackbar.LENGTH_LONG).setAction("PRO") { start(anchor.context) }.show()
    }
}
