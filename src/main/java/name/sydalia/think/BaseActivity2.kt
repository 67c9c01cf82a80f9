package name.sydalia.think

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Base of the app's screens: the action bar of the theme serves as their toolbar.
 */
open class BaseActivity2 : AppCompatActivity() {

    /** Shows [title] in the action bar, with a back arrow when [showBack]; may run before setContentView. */
    fun initToolbar(showBack: Boolean, title: String) {
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(showBack)
            this.title = title
        }
    }

    /** Gives the status bar the colour of the action bar. */
    fun setupWindow() {
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark))
    }

    fun setSubtitle(text: String) {
        supportActionBar?.subtitle = text
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
