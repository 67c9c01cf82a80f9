/*
 * Shows the image-server settings screen: the activity supplies the title and creates the
 * preference fragment, which loads its preferences from XML. The fragment enables the list
 * preference according to the image-server setting, syncing it from AppSettings on each resume and
 * from the switch listener on each toggle. Both classes keep view lookups by id in maps that are
 * cleared on demand, the fragment's also when its view is destroyed.
 */
package name.sydalia.think.activity

import android.view.View
import android.widget.CompoundButton
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudSettings
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.R

class SettingActivityImage: BaseSettingActivity<SettingActivityImage.ImagePrefsFragment>()  {
    val viewCache = mutableMapOf<Int, View>()
    override fun clearViewCache() = viewCache.clear()
    /**
     * Returns the cached view, otherwise looks it up and caches it; a null lookup is not stored,
     * so it is retried on the next call.
     */
    override fun findCachedView(id: Int): View? =
        viewCache[id] ?: findViewById<View>(id)?.also { viewCache[id] = it }

    override fun getSettingTitle(): String = getString(R.string.title_preferences_image)

    override fun createPresenter() = ImagePrefsFragment()

    class ImagePrefsFragment : BasePreferenceFragment() {
        override fun getPreferenceXmlRes() = R.xml.setting_image_server

        override fun onResume() {
            super.onResume()
            // Posting defers the sync to a later turn of the view's message queue instead of
            // running it inside onResume.
            getContentView().post { syncListValue() }
        }

        // Lazy lookup: the first access throws if no preference has this key or it is not the
        // expected type.
        private val switchUI by lazy { findPreference<Preference>(CloudSettings.Keys.getImageSwitchKey())!! as XSwitchUI }
        private val listUI by lazy { findPreference<Preference>(CloudSettings.Keys.getImageListKey())!! as XPreferenceListUI }

        private fun syncListValue() {
            listUI.isEnabled = AppSettings.AppHolder.getInstance().isImageServerEnabled()
        }

        override fun setupSwitchListener() {
            switchUI.setOnCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(
                    buttonView: CompoundButton?,
                    isChecked: Boolean
                ): Boolean {
                    listUI.isEnabled = isChecked
                    return true
                }
            })
        }

        val viewCache = mutableMapOf<Int, View>()
        override fun clearViewCache() = viewCache.clear()

        override fun onDestroyView() {
            super.onDestroyView()
            // Clearing here keeps the cache from returning views of the destroyed hierarchy once
            // the fragment's view is recreated.
            clearViewCache()
        }

        // Looks up through the fragment's root view, so with no view present it returns null and
        // caches nothing.
        override fun findCachedView(id: Int): View? =
            viewCache[id] ?: view?.findViewById<View>(id)?.also { viewCache[id] = it }
    }
}
