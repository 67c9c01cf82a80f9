/*
 * Builds settings screens from a title hook and a fragment hook. In onCreate the screen takes the
 * first non-null title and the first non-null fragment from its chains of alternative hooks, shows
 * that fragment over the whole content area and then hands it the start intent.
 * BasePreferenceFragment inflates its XML and then calls its wiring hooks in a fixed order.
 * BaseSettingFragment adds a presenter hook, which runs from onCreate, and a listener hook, which
 * runs each time the view is restored. The activity forwards activity results to its fragment and
 * calls onRefresh on every resume.
 */
package name.sydalia.think

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen: the action bar with the screen's title over one preference fragment. Screens name
 * their title and fragment through one of the hooks below each.
 */
abstract class BaseSettingActivity<F : BaseSettingActivity.BasePreferenceFragment> : BaseActivity2() {

    /**
     * Set only in onCreate; the getters below return null before that.
     */
    private var fragment: F? = null

    /** The screen's name in the log. */
    open val logTag: String get() = javaClass.simpleName

    /**
     * The title hooks are tried in the order onCreate lists them; the first one that is not null
     * wins.
     */
    open fun getToolbarTitle(): String? = null
    open fun getSettingTitle(): String? = null
    open fun getPageTitle(): String? = null
    open fun getActivityTitle(): String? = null
    open fun pageTitle(): String? = null
    open val screenTitle: String? get() = null

    /** A line under the title, if any. */
    open fun getSubtitle(): String? = null
    open fun titleText(): String? = null
    open fun getTitleText(): String? = null

    /**
     * The fragment hooks are tried in order; if all return null, onCreate throws
     * IllegalStateException.
     */
    open fun createFragment(): F? = null
    open fun createPresenter(): F? = null
    open fun createPreferenceFragment(): F? = null
    open fun createSettingsFragment(): F? = null
    open fun createSettingFragment(): F? = null

    /** The screen's name for the usage log. */
    open fun getPageName(): String = javaClass.simpleName

    open fun findCachedView(id: Int): View? = findViewById(id)
    open fun clearViewCache() {}

    /** Handles the intent the screen was started with. */
    open fun handleIntent(action: String?, intent: Intent) {}

    fun getFragment(): F? = fragment

    fun currentFragment(): F? = fragment

    val currentFragment: F? get() = fragment

    /** The screen's action menu, if any; a tap on one of its items comes to onActionItemClicked. */
    open fun menuRes(): Int = 0

    open fun onActionItemClicked(itemId: Int) {}

    /** Builds what the screen shows beside its list once its model is set; the list itself needs nothing. */
    open fun setupUi() {}

    /** As a home-screen widget's configuration the screen has no way up: only Back leaves it. */
    fun setupWidget() {
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // With menuRes 0 no menu is inflated.
        if (menuRes() != 0) menuInflater.inflate(menuRes(), menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Screens without a menu, and the home arrow, go to the default handling, where the arrow
        // reaches onSupportNavigateUp and so onToolbarBackClick.
        if (menuRes() == 0 || item.itemId == android.R.id.home) return super.onOptionsItemSelected(item)
        onActionItemClicked(item.itemId)
        return true
    }

    /** The fragment, for the screens that read it as a property. */
    @get:JvmName("settingFragmentOrNull")
    val settingFragment: F? get() = fragment

    fun getSettingFragment(): F? = fragment

    /** Runs each time the screen comes to the front, e.g. back from a screen it opened. */
    open fun onRefresh() {}

    /** Shows the settings anew after they changed elsewhere. */
    open fun refreshSettings() {}

    /** Whether an account is signed in; if not, asks the user to sign in. */
    fun checkLoginBeforeSync(): Boolean {
        // Returns false after starting sign-in, so the caller stops; the user has to start the
        // sync again once signed in.
        if (ProManager.getInstance().isLoggedIn) return true
        ProManager.getInstance().login(this)
        return false
    }

    override fun onResume() {
        super.onResume()
        // Runs after super.onResume on the first resume too, not only on a return from another
        // screen.
        onRefresh()
    }

    /** Files picked by the screen's rows come back to the screen: they are handed to its fragment. */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Lets the fragment handle results of activities it started through the screen.
        fragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Example: if only getPageTitle returns "Sync", the title is "Sync"; if every hook is
        // null, the title is empty. The back arrow is always shown.
        setupToolbar(true, getToolbarTitle() ?: getSettingTitle() ?: getPageTitle() ?: getActivityTitle() ?: pageTitle() ?: screenTitle ?: titleText() ?: getTitleText().orEmpty())
        getSubtitle()?.let { setSubtitle(it) }
        // Calls the hooks in order and takes the first fragment that is not null.
        val created = checkNotNull(createFragment() ?: createPresenter() ?: createPreferenceFragment() ?: createSettingsFragment() ?: createSettingFragment())
        fragment = created
        // Fills android.R.id.content, so no layout is set. After a recreate, onCreate replaces the
        // fragment the manager restored with a new one, which keeps the fragment field pointing at
        // the one shown.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, created).commit()
        // commit is asynchronous, so the fragment may not have made its preferences yet when
        // handleIntent runs.
        handleIntent(intent.action, intent)
    }

    /**
     * The preference list of a settings screen: inflates the screen's XML, then calls the screen's hook
     * that wires its rows.
     */
    abstract class BasePreferenceFragment : PreferenceFragmentCompat() {

        /**
         * Bound to the main looper, so work posted to it runs on the UI thread.
         */
        val handler = Handler(Looper.getMainLooper())

        /**
         * The XML hooks form one chain, and a subclass overrides whichever one it likes.
         * Overriding an outer hook means the inner ones are never called, and without any override
         * the chain ends at 0.
         */
        open val xmlResId: Int get() = getPreferenceXml()
        open fun getPreferenceXml(): Int = getPreferenceXmlRes()
        open fun getPreferenceXmlRes(): Int = getPreferenceResId()
        open fun getPreferenceResId(): Int = preferenceXml()
        open fun preferenceXml(): Int = preferenceXmlResId()
        open fun preferenceXmlResId(): Int = 0

        open fun bindListeners() {}
        open fun setupSwitchListener() {}
        open fun setupPreferenceClicks() {}
        open fun onCreateSetting() {}
        open fun setupPreferences() {}
        open fun onPreferenceSetup() {}
        open fun initPreferences() {}
        open fun bindPreferences() {}
        open fun onCreatePreferences() {}
        open fun bindPreferenceClicks() {}
        open fun onSetupComplete() {}

        fun handler(): Handler = handler

        fun hostHandler(): Handler = handler

        /** Builds what the screen's work needs once the fragment is attached to its screen. */
        open fun initLoadingDialog() {}

        /**
         * Does nothing when the fragment is detached or its activity is not a BaseActivity2.
         */
        fun showLoading(message: String) = (activity as? BaseActivity2)?.showLoading(message)

        fun hideLoading() = (activity as? BaseActivity2)?.hideLoading()

        fun hideLoadingDialog() = hideLoading()

        fun showProgress(message: String) = showLoading(message)

        /**
         * showLoading dismisses the dialog before showing another, so this swaps the dialog for a
         * new one with the new text.
         */
        fun updateProgress(message: String) = showLoading(message)

        open fun findCachedView(id: Int): View? = view?.findViewById(id)
        open fun findFragmentView(resId: Int): View? = findCachedView(resId)
        open fun clearViewCache() {}

        fun getContentView(): View = requireView()

        /**
         * A null key is ignored.
         */
        fun scrollTo(key: String?) {
            if (key != null) scrollToPreference(key)
        }

        fun scrollToKey(key: String) = scrollToPreference(key)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // PreferenceFragmentCompat's onCreate already calls onCreatePreferences, so this runs
            // after the XML is inflated and every hook below has run.
            initLoadingDialog()
        }

        /** Brings the row of [key], named by the screen's start, into view. */
        fun dispatchPending(key: String) = scrollToPreference(key)

        /** A message over the screen while work runs: shown, changed, then dismissed. */
        fun showMessage(msg: String) = showLoading(msg)

        fun updateMessage(msg: String) = showLoading(msg)

        fun dismissMessage() = hideLoading()

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Inflates first, so every hook after it can find the rows by key. The hooks are empty
            // by default and run in this fixed order.
            setPreferencesFromResource(xmlResId, rootKey)
            bindListeners()
            setupSwitchListener()
            setupPreferenceClicks()
            onCreateSetting()
            setupPreferences()
            onPreferenceSetup()
            initPreferences()
            bindPreferences()
            onCreatePreferences()
            bindPreferenceClicks()
            onSetupComplete()
        }
    }

    /** The preference list of the older screens: it makes its presenter when created, and knows its screen and its rows. */
    abstract class BaseSettingFragment : BasePreferenceFragment() {

        /** The screen that holds the fragment: ready while the fragment is attached and the screen is not closing. */
        inner class Host {
            /**
             * Returns false when the fragment is detached or has no activity, because null ==
             * false is false.
             */
            fun isReady() = isAdded && activity?.isFinishing == false
        }

        val host = Host()

        open fun createPresenter() {}

        fun contentView(): View = requireView()

        /**
         * So the presenter is made in onCreate, after the rows are inflated and wired.
         */
        override fun initLoadingDialog() = createPresenter()

        open fun setupPreferenceListeners() {}

        /**
         * Throws when the fragment is not attached or its activity is not a BaseSettingActivity.
         */
        fun hostActivity(): BaseSettingActivity<*> = requireActivity() as BaseSettingActivity<*>

        /** The rows are wired once the screen's view is made. */
        override fun onViewStateRestored(savedInstanceState: Bundle?) {
            super.onViewStateRestored(savedInstanceState)
            // onViewStateRestored runs each time the view is made anew, so
            // setupPreferenceListeners can run more than once in the fragment's life.
            setupPreferenceListeners()
        }
    }
}

/** A settings screen whose list looks its rows up by key alone. */
abstract class BasePreferenceActivity<F : BasePreferenceActivity.BaseSettingFragment> : BaseSettingActivity<F>() {

    abstract class BaseSettingFragment : BaseSettingActivity.BaseSettingFragment() {
        /**
         * Looks the row up by key and returns null when the XML has no row with that key.
         */
        fun findPreference(key: String): Preference? = findPreference<Preference>(key)
    }
}
