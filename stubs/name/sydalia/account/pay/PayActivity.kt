package name.sydalia.account.pay

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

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
    }
}
