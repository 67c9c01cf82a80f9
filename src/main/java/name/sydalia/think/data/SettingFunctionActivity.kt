/*
 * Hosts the function settings screen: the activity supplies the page title and a
 * SettingFunctionFragment, and the fragment drives three preferences declared in
 * R.xml.setting_function. Tapping one of them opens a TipFragment dialog. Each dialog button
 * writes its flag through AppSettings.get().settings(), logs the previous and new value, shows a
 * toast, rewrites all summaries and broadcasts an action so that other components can react.
 * updateSummaries reads the three flags back and runs from onCreateSetting and on every onResume,
 * so the summaries also follow changes made outside this screen. The preferences are looked up
 * lazily and must exist in the loaded hierarchy when first touched.
 */
package name.sydalia.think.data

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.preference.Preference
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.think.ActionBroadcaster
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.CloudSettings
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.TipFragment
import name.sydalia.think.ToastUtils

class SettingFunctionActivity :
    BaseSettingActivity<SettingFunctionActivity.SettingFunctionFragment>() {

    companion object {
        fun startActivity(context: Context) {
            val intent = Intent(context, SettingFunctionActivity::class.java)
            context.startActivity(intent)
        }

        /**
         * The boolean goes into the "flag2" extra. Nothing in this file reads it.
         */
        fun startActivityWithFlag(context: Context, flag: Boolean) {
            val intent = Intent(context, SettingFunctionActivity::class.java)
            intent.putExtra("flag2", flag)
            context.startActivity(intent)
        }
    }

    override fun getPageTitle(): String {
        return getString(R.string.title_function)
    }

    override fun createFragment(): SettingFunctionFragment {
        return SettingFunctionFragment()
    }

    class SettingFunctionFragment : BaseSettingActivity.BasePreferenceFragment() {
        companion object {
            private const val TAG = "SettingFunction"
        }

        /**
         * The lookup happens on first access and throws if the key is missing from the hierarchy.
         * It cannot run before the preferences from getPreferenceXml are loaded.
         */
        private val boxPref: XPreferenceUI by lazy {
            findPreference("enable_box")!!
        }

        private val linkPreviewPref: XPreferenceUI by lazy {
            findPreference("enable_url_preview")!!
        }

        private val markPref: XPreferenceUI by lazy {
            // The key comes from CloudSettings.Keys.markKey() rather than a literal, so it must
            // match the key used in the XML.
            findPreference(CloudSettings.Keys.markKey())!!
        }

        /**
         * Registering the listeners is the first access to the lazy fields, which triggers their
         * lookups. Summaries are then filled once from the stored flags.
         */
        override fun onCreateSetting() {
            boxPref.setOnPreferenceClickListener { onBoxPrefClick(it) }
            linkPreviewPref.setOnPreferenceClickListener { onLinkPreviewPrefClick(it) }
            markPref.setOnPreferenceClickListener { onMarkPrefClick(it) }

            updateSummaries()

            Logger.withTag(TAG)
                .info("onCreateSetting done, setupUI called on init")
        }

        /**
         * Returning true marks the click as handled. The Preference argument is unused.
         */
        private fun onBoxPrefClick(it: Preference): Boolean {
            showBoxDialog()
            return true
        }

        private fun onLinkPreviewPrefClick(it: Preference): Boolean {
            showLinkPreviewDialog()
            return true
        }

        private fun onMarkPrefClick(it: Preference): Boolean {
            showMarkDialog()
            return true
        }

        override fun getPreferenceXml(): Int {
            return R.xml.setting_function
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
        }

        /**
         * Re-reads the flags on every resume, so the summaries reflect changes made while this
         * screen was in the background.
         */
        override fun onResume() {
            super.onResume()
            updateSummaries()
        }

        /**
         * Each flag picks one of two strings. Mark uses tip_closed when off, while link preview
         * uses setting_summary_off. For example, box=true, mark=false and linkPreview=true give
         * setting_summary_box_show_home, tip_closed and setting_summary_on.
         */
        private fun updateSummaries() {
            val boxEnabled = AppSettings.get().settings().isBoxEnabled()
            val linkPreviewEnabled = AppSettings.get().settings().isLinkPreviewEnabled()
            val markEnabled = AppSettings.get().settings().isMarkEnabled()
            Logger.withTag(TAG).info("setupUI box=$boxEnabled linkPreview=$linkPreviewEnabled mark=$markEnabled")
            boxPref.setSummary(
                getString(
                    if (boxEnabled) R.string.setting_summary_box_show_home
                    else R.string.setting_summary_box_hide_home
                )
            )
            markPref.setSummary(
                if (markEnabled) getString(R.string.setting_summary_on)
                else getString(R.string.tip_closed)
            )
            linkPreviewPref.setSummary(
                if (linkPreviewEnabled) getString(R.string.setting_summary_on)
                else getString(R.string.setting_summary_off)
            )
        }

        private fun showBoxDialog() {
            // requireContext and the cast of activity to FragmentActivity both need the fragment
            // attached to a FragmentActivity when the dialog is built.
            TipFragment.Builder(requireContext())
                .setTitle(getString(R.string.setting_sheet_box_title))
                .setMessage(getString(R.string.setting_sheet_box_msg, 7))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_disable), object : TipFragment.ClickListener {
                    // The disable button stores false even if the flag is already off. The old
                    // value is read only for the log line.
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isBoxEnabled()
                        AppSettings.get().settings().setBoxEnabled(false)
                        Logger.withTag(TAG).info("box toggle: $wasEnabled -> false")
                        ToastUtils.show(getString(R.string.tip_closed))
                        // The summaries are updated before the broadcast, so the screen already
                        // shows the new state when receivers run.
                        updateSummaries()
                        // Both buttons send the same boxAction, so the action alone does not tell
                        // a receiver whether the feature was turned on or off. A receiver has to
                        // read the stored flag.
                        ActionBroadcaster.send(AppSettings.get().boxAction())
                    }
                })
                .setPositiveButton(getString(R.string.action_enable), object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isBoxEnabled()
                        AppSettings.get().settings().setBoxEnabled(true)
                        Logger.withTag(TAG).info("box toggle: $wasEnabled -> true")
                        ToastUtils.show(getString(R.string.tip_opened))
                        updateSummaries()
                        ActionBroadcaster.send(AppSettings.get().boxAction())
                    }
                })
                .show(activity as FragmentActivity)
        }

        /**
         * Follows the same flow as the box dialog, with the mark flag and markAction.
         */
        private fun showMarkDialog() {
            TipFragment.Builder(requireContext())
                .setTitle(getString(R.string.setting_sheet_mark_title))
                .setMessage(getString(R.string.setting_sheet_mark_msg))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_disable), object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isMarkEnabled()
                        AppSettings.get().settings().setMarkEnabled(false)
                        Logger.withTag(TAG).info("mark toggle: $wasEnabled -> false")
                        ToastUtils.show(getString(R.string.tip_closed))
                        updateSummaries()
                        ActionBroadcaster.send(AppSettings.get().markAction())
                    }
                })
                .setPositiveButton(getString(R.string.action_enable), object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isMarkEnabled()
                        AppSettings.get().settings().setMarkEnabled(true)
                        Logger.withTag(TAG).info("mark toggle: $wasEnabled -> true")
                        ToastUtils.show(getString(R.string.tip_opened))
                        updateSummaries()
                        ActionBroadcaster.send(AppSettings.get().markAction())
                    }
                })
                .show(activity as FragmentActivity)
        }

        /**
         * Follows the same flow as the other dialogs, and each button also sends a second, fixed
         * action.
         */
        private fun showLinkPreviewDialog() {
            TipFragment.Builder(requireContext())
                .setTitle(getString(R.string.setting_sheet_link_preview_title))
                .setMessage(getString(R.string.setting_sheet_link_preview_msg))
                .setCancelable(true)
                .setNegativeButton(getString(R.string.action_disable), object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isLinkPreviewEnabled()
                        AppSettings.get().settings().setLinkPreviewEnabled(false)
                        Logger.withTag(TAG).info("linkPreview toggle: $wasEnabled -> false")
                        ToastUtils.show(getString(R.string.tip_closed))
                        updateSummaries()
                        ActionBroadcaster.send(AppSettings.get().linkPreviewAction())
                        // Sent after linkPreviewAction on both buttons, so two broadcasts go out
                        // for each toggle.
                        ActionBroadcaster.send("name.sydalia.action.refreshHome")
                    }
                })
                .setPositiveButton(getString(R.string.action_enable), object : TipFragment.ClickListener {
                    override fun onClick(view: View, tipFragment: TipFragment) {
                        val wasEnabled = AppSettings.get().settings().isLinkPreviewEnabled()
                        AppSettings.get().settings().setLinkPreviewEnabled(true)
                        Logger.withTag(TAG).info("linkPreview toggle: $wasEnabled -> true")
                        ToastUtils.show(getString(R.string.tip_opened))
                        updateSummaries()
                        ActionBroadcaster.send(AppSettings.get().linkPreviewAction())
                        ActionBroadcaster.send("name.sydalia.action.refreshHome")
                    }
                })
                .show(activity as FragmentActivity)
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }
    }
}
