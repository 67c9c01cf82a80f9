package name.sydalia.think

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.preference.PreferenceFragmentCompat

/**
 * A settings screen: the action bar with the screen's title over one preference fragment. Screens name
 * their title and fragment through one of the hooks below each.
 */
abstract class BaseSettingActivity<F : BaseSettingActivity.BasePreferenceFragment> : BaseActivity2() {

    private var fragment: F? = null

    open fun getToolbarTitle(): String? = null
    open fun getSettingTitle(): String? = null
    open fun getPageTitle(): String? = null
    open val screenTitle: String? get() = null

    /** A line under the title, if any. */
    open fun getSubtitle(): String? = null
    open fun titleText(): String? = null

    open fun createFragment(): F? = null
    open fun createPresenter(): F? = null
    open fun createPreferenceFragment(): F? = null
    open fun createSettingsFragment(): F? = null

    /** The screen's name for the usage log. */
    open fun getPageName(): String = javaClass.simpleName

    open fun findCachedView(id: Int): View? = findViewById(id)
    open fun clearViewCache() {}

    /** Handles the intent the screen was started with. */
    open fun handleIntent(action: String?, intent: Intent) {}

    fun getFragment(): F? = fragment

    fun currentFragment(): F? = fragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar(true, getToolbarTitle() ?: getSettingTitle() ?: getPageTitle() ?: screenTitle ?: titleText().orEmpty())
        getSubtitle()?.let { setSubtitle(it) }
        val created = checkNotNull(createFragment() ?: createPresenter() ?: createPreferenceFragment() ?: createSettingsFragment())
        fragment = created
        supportFragmentManager.beginTransaction().replace(android.R.id.content, created).commit()
        handleIntent(intent.action, intent)
    }

    /**
     * The preference list of a settings screen: inflates the screen's XML, then calls the screen's hook
     * that wires its rows.
     */
    abstract class BasePreferenceFragment : PreferenceFragmentCompat() {

        val handler = Handler(Looper.getMainLooper())

        open val xmlResId: Int get() = getPreferenceXml()
        open fun getPreferenceXml(): Int = getPreferenceXmlRes()
        open fun getPreferenceXmlRes(): Int = getPreferenceResId()
        open fun getPreferenceResId(): Int = preferenceXml()
        open fun preferenceXml(): Int = 0

        open fun bindListeners() {}
        open fun setupSwitchListener() {}
        open fun setupPreferenceClicks() {}
        open fun onCreateSetting() {}
        open fun setupPreferences() {}
        open fun onPreferenceSetup() {}
        open fun initPreferences() {}
        open fun bindPreferences() {}

        fun handler(): Handler = handler

        open fun findCachedView(id: Int): View? = view?.findViewById(id)
        open fun findFragmentView(resId: Int): View? = findCachedView(resId)
        open fun clearViewCache() {}

        fun getContentView(): View = requireView()

        fun scrollTo(key: String?) {
            if (key != null) scrollToPreference(key)
        }

        fun scrollToKey(key: String) = scrollToPreference(key)

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(xmlResId, rootKey)
            bindListeners()
            setupSwitchListener()
            setupPreferenceClicks()
            onCreateSetting()
            setupPreferences()
            onPreferenceSetup()
            initPreferences()
            bindPreferences()
        }
    }
}
