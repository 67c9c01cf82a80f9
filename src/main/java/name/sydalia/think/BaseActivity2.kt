/*
 * Gives the app's screens one shared action-bar setup, a single loading dialog and empty build
 * hooks that subclasses override. The toolbar and loading methods under their many names all lead
 * to initToolbar, showLoading and hideLoading. Only one loading dialog exists at a time, because
 * each show first dismisses the one before it. The action bar's back arrow goes through
 * onToolbarBackClick, which acts as Back unless a screen overrides it.
 */
package name.sydalia.think

import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Base of the app's screens: the action bar of the theme serves as their toolbar. Also the hooks the screens
 * call while they build themselves.
 */
open class BaseActivity2 : AppCompatActivity() {

    /** Shows [toolbarTitle] in the action bar, with a back arrow when [showBackIcon]; may run before setContentView. */
    fun initToolbar(showBackIcon: Boolean, toolbarTitle: String) {
        // supportActionBar is null when the theme has no action bar, and then nothing happens.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(showBackIcon)
            this.title = toolbarTitle
        }
    }

    fun initToolbar(showBack: Boolean, @StringRes title: Int) = initToolbar(showBack, getString(title))

    fun setupToolbar(backEnable: Boolean, titleStr: String) = initToolbar(backEnable, titleStr)

    fun init(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun displayUpButton(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun initActionBar(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun setupActionBar(showBack: Boolean, title: String) = initToolbar(showBack, title)

    /**
     * The dialog now shown, or null; showLoading and hideLoading keep this the only loading
     * dialog.
     */
    private var loading: AlertDialog? = null

    /** Shows [message] over the screen while work runs, until hideLoading. */
    fun showLoading(message: String, cancelable: Boolean = true) {
        // Dismisses any earlier dialog first, so calling showLoading twice replaces the first
        // dialog and does not stack a second one.
        hideLoading()
        // With cancelable true, Back or a tap outside closes the dialog, but the field keeps
        // pointing at it until hideLoading runs.
        loading = AlertDialog.Builder(this).setMessage(message).setCancelable(cancelable).show()
    }

    fun hideLoading() {
        loading?.dismiss()
        loading = null
    }

    fun setLoadingMessage(message: String, cancelable: Boolean) = showLoading(message, cancelable)

    fun dismissLoadingDialog() = hideLoading()

    fun showLoadingDialog(message: String, cancelable: Boolean) = showLoading(message, cancelable)

    fun hideLoadingDialog() = hideLoading()

    fun setBack(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun setTitleBar(showBack: Boolean, title: String) = initToolbar(showBack, title)

    fun showHomeAsUp(showBack: Boolean, @StringRes title: Int) = initToolbar(showBack, getString(title))

    /** Gives the status bar the colour of the action bar. */
    fun setupWindow() {
        StatusBarUtils.setColor(this, ContextCompat.getColor(this, R.color.colorPrimaryDark))
    }

    fun initTransparentStatusBar() = applyNoStatusBar()

    /** Gives the status bar the page's background colour, so the page has no separate bar colour. */
    fun applyNoStatusBar() = StatusBarUtils.setColor(this, ColorResolver.getColor(this, R.color.bg_app_github_new))

    fun updateTitle(title: String) {
        supportActionBar?.title = title
    }

    fun setToolbarTitle(title: String?) {
        supportActionBar?.title = title
    }

    fun setSubtitle(text: String) {
        supportActionBar?.subtitle = text
    }

    /** Window set-up before the content is set; screens that need more override it. */
    open fun initWindow() {}

    open fun initView() {}

    /** The screen's name for the usage log. */
    open fun pageName(): String = javaClass.simpleName

    open fun initData() {}

    /** The action bar's back arrow; by default it acts as Back. */
    open fun onToolbarBackClick() = onBackPressed()

    /**
     * Returning true marks the up press as handled, so only onToolbarBackClick decides what the
     * arrow does.
     */
    override fun onSupportNavigateUp(): Boolean {
        onToolbarBackClick()
        return true
    }
}
