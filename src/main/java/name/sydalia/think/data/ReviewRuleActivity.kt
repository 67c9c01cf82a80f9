/*
 * Lets the user set up the rule that picks notes for review, either as an ordinary screen or as
 * the configuration screen of an app widget. The activity hosts a preference fragment whose lists,
 * date rows and switch edit stored settings, and most of those edits pass a Pro check that shows a
 * dialog and rejects the change for other users. Picked tags reach the fragment through the
 * PatchEvents view model's selectedTags stream, which showWidgetTip fills with the stored rule's
 * tags when the fragment initialises. On the finish action, or on the widget back dialog, the
 * fragment validates its input. saveRule then builds a ReviewRule from the fragment state and the
 * stored settings, saves it, broadcasts it and refreshes widgets before closing.
 */
package name.sydalia.think.data

import android.app.DatePickerDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CompoundButton
import android.widget.DatePicker
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import name.sydalia.base.pref.XCategoryUI
import name.sydalia.base.pref.XPreferenceListUI
import name.sydalia.base.pref.XPreferenceTip
import name.sydalia.base.pref.XPreferenceUI
import name.sydalia.base.pref.XSwitchUI
import name.sydalia.think.ActionHub
import name.sydalia.think.AppServices
import name.sydalia.think.BaseSettingActivity
import name.sydalia.think.Callback
import name.sydalia.think.CloudSettings
import name.sydalia.think.CompoundButtonListener
import name.sydalia.think.DateUtils
import name.sydalia.think.DialogUtils
import name.sydalia.think.Logger
import name.sydalia.think.MaterialDialog
import name.sydalia.think.PatchEvents
import name.sydalia.think.PreferenceHelper
import name.sydalia.think.ProManagerHolder
import name.sydalia.think.R
import name.sydalia.think.ReviewRuleHolder
import name.sydalia.think.ThemeApplier
import name.sydalia.think.ToastUtils
import name.sydalia.think.WidgetUpdater
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.review.ReviewDuration
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.entity.review.ReviewSort
import name.sydalia.think.entity.review.ReviewTagScope
import name.sydalia.think.main.input.tag.TagSelectActivity
import java.util.Calendar
import java.util.Date

class ReviewRuleActivity : BaseSettingActivity<ReviewRuleActivity.RuleSettingsFragment>() {

    companion object {
        /**
         * Starts the screen without an app-widget id, so onCreate takes the ordinary path and
         * saving closes with a toast instead of returning a widget result.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ReviewRuleActivity::class.java))
        }
    }

    /**
     * Stays 0 unless the launching intent carries EXTRA_APPWIDGET_ID. Since
     * AppWidgetManager.INVALID_APPWIDGET_ID is 0, a missing extra means plain-activity mode, and
     * any other id switches back-press and save to widget-configuration behaviour.
     */
    private var widgetId = 0

    /**
     * Must be assigned in onCreate before observeSelectedTags, ActionHub.register or the
     * fragment's showWidgetTip touch it.
     */
    private lateinit var mViewModel: PatchEvents

    /**
     * These instances belong to the activity and are used only by saveRule; the fragment creates
     * its own holder and settings.
     */
    private val reviewTagHolder = ReviewRuleHolder()
    private val preferenceHolder = CloudSettings()

    override fun menuRes(): Int = R.menu.menu_finish

    override fun pageTitle(): String = getString(R.string.title_review_rule)

    override fun createFragment(): RuleSettingsFragment = RuleSettingsFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        mViewModel = ViewModelProvider(this).get(PatchEvents::class.java)
        AppServices.setup(this, mViewModel, this)
        
        setupUi()
        // Attached before the fragment posts its tag restore, so tags that are restored or picked
        // later are forwarded to setSelectedTags.
        observeSelectedTags()
        ActionHub.register(mViewModel)

        val intent = intent
        if (intent != null) {
            val bundle = intent.extras
            if (bundle != null) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID)
            }
        }

        // For example, a widget host that launches with id 42 gets setupWidget, while a launch
        // through start() leaves the id at 0 and only logs.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Logger.tag(logTag).d("普通 activity ")
        } else {
            setupWidget()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        ActionHub.unregister()
    }

    /**
     * In widget mode, back does not leave directly; the dialog offers save-and-exit instead.
     * Outside widget mode, the default back behaviour applies.
     */
    override fun onBackPressed() {
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            MaterialDialog.Builder(this)
                .title(R.string.title_point)
                .message("你还没有保存配置，确定要退出吗？")
                .positiveButton("保存并退出", object : MaterialDialog.OnButtonClickListener {
                    override fun onClick(view: View, dialog: MaterialDialog) {
                        // As with the finish menu action, only an explicit false stops the save.
                        if (getFragment()?.validateInput() == false) {
                            return
                        }
                        saveRule()
                    }
                })
                .cancelButton()
                .show()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the finish menu item is handled, and it shares the validate-then-save path with the
     * widget back dialog.
     */
    override fun onActionItemClicked(itemId: Int) {
        if (itemId == R.id.action_finish) {
            if (getFragment()?.validateInput() == false) {
                return
            }
            saveRule()
        }
    }

    private fun observeSelectedTags() {
        mViewModel.selectedTags().observe(this) { tags ->
            getFragment()?.setSelectedTags(tags)
        }
    }

    /**
     * Builds a fresh ReviewRule instead of editing the stored one. Tags come from the fragment,
     * duration and sort from stored setting strings, and scope and ignore-comment from the
     * fragment. After that it saves, emits, notifies AppServices, updates widgets and only then
     * closes.
     */
    private fun saveRule() {
        val rule = ReviewRule()
        val f = getFragment()!!
        rule.mSelectTags = f.buildSelectTags().toMutableList()
        val scope = f.tagScope
        // With the All scope the tag list is replaced by an empty one, so a saved All-scope rule
        // carries no tags even if some were picked earlier.
        if (scope == ReviewTagScope.All) {
            rule.mSelectTags = ArrayList()
        }
        val pref = preferenceHolder
        // valueOf matches by exact constant name, so the stored strings must name a ReviewDuration
        // or ReviewSort constant. Missing keys fall back to "all" and "random".
        rule.mDuration = ReviewDuration.valueOf(pref.getString(CloudSettings.Keys.durationKey(), "all"))
        rule.mSort = ReviewSort.valueOf(pref.getString(CloudSettings.Keys.sortKey(), "random"))
        rule.mTagScope = scope
        rule.mIsIgnoreComment = f.isIgnoreComment()

        reviewTagHolder.save(rule)
        // The ?. chain skips the emission whenever registered() returns null.
        ActionHub.registered()?.reviewRuleEvent()?.emit(rule)
        AppServices.onRuleChanged(this)
        WidgetUpdater.update(this)

        // Widget mode hands the id back with RESULT_OK so the host keeps the widget; otherwise the
        // screen simply finishes.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            returnWidgetResult()
            ToastUtils.show("Widget 已配置")
        } else {
            finish()
            ToastUtils.show("已生效")
        }
    }

    private fun returnWidgetResult() {
        val resultValue = Intent()
        // The result has to carry the same widget id the host sent, and setResult is called before
        // finish so the result is delivered.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
        setResult(RESULT_OK, resultValue)
        finish()
    }

    /**
     * Inflates R.xml.widget_rule and reads settings on demand through the getters at the bottom.
     * It keeps picked tags in selectedTags and gives the activity validateInput, buildSelectTags,
     * setSelectedTags, tagScope and isIgnoreComment.
     */
    class RuleSettingsFragment : BaseSettingActivity.BasePreferenceFragment() {

        private val ruleSettings = CloudSettings()
        private val ruleHolder = ReviewRuleHolder()

        /**
         * Each lookup waits until first use, after the XML is inflated. Because of the !! in
         * findPref, a key missing from the XML throws at first access.
         */
        private val reviewDurationLazy = lazy { findPref(CloudSettings.Keys.durationKey()) as XPreferenceListUI }
        private val timeRangeStartLazy = lazy { findPref("keyReviewTimeRangeStart") as XPreferenceUI }
        private val timeRangeEndLazy = lazy { findPref("keyReviewTimeRangeEnd") as XPreferenceUI }
        private val sortListPrefLazy = lazy { findPref(CloudSettings.Keys.sortKey()) as XPreferenceListUI }
        private val tagScopeListLazy = lazy { findPref(CloudSettings.Keys.tagScopeKey()) as XPreferenceListUI }
        private val tagSelectWidgetLazy = lazy { findPref("keyTagSelectWidget") as XPreferenceUI }
        private val timeRangeListLazy = lazy { findPref(CloudSettings.Keys.timeRangeKey()) as XPreferenceListUI }
        private val durationListLazy = lazy { findPref(CloudSettings.Keys.durationListKey()) as XPreferenceListUI }
        private val scopeListLazy = lazy { findPref(CloudSettings.Keys.scopeKey()) as XPreferenceListUI }
        private val customSwitchLazy = lazy { findPref(CloudSettings.Keys.customSwitchKey()) as XSwitchUI }
        private val categoryWidgetLazy = lazy { findPref("keyCategoryWidget") as XCategoryUI }
        private val categoryUiLazy = lazy { findPref("keyCategoryUI") as XCategoryUI }
        /**
         * Holds the last list passed to setSelectedTags. It stays empty until then, and
         * validateInput treats empty as nothing picked.
         */
        private var selectedTags: List<XTag> = emptyList()

        private fun findPref(key: String): Preference {
            return findPreference<Preference>(key)!!
        }

        /**
         * A change listener that returns false leaves the stored value unchanged, so non-Pro users
         * see the dialog and the list keeps its old choice. For Pro users the two date rows show
         * only when the new value is "custom".
         */
        private fun onReviewModeChanged(preference: Preference, newValue: Any?): Boolean {
            if (ProManagerHolder.get().isPro()) {
                startTimePref.showRow(newValue == "custom")
                endTimePref.showRow(newValue == "custom")
                return true
            } else {
                DialogUtils.showProRequired(listView.context, "自定义回顾",
                    "自定义时间范围、标签过滤等回顾规则")
                return false
            }
        }

        private fun onAiSortChanged(preference: Preference, newValue: Any?): Boolean {
            if (ProManagerHolder.get().isPro()) {
                return true
            } else {
                DialogUtils.showProRequired(listView.context, "AI 回顾排序", "使用 AI 智能排序笔记")
                return false
            }
        }

        private fun onTimeRangeChanged(preference: Preference, newValue: Any?): Boolean {
            if (ProManagerHolder.get().isPro()) {
                return true
            } else {
                DialogUtils.showProRequired(listView.context, "自定义回顾",
                    "自定义时间范围、标签过滤等回顾规则")
                return false
            }
        }

        private fun onDurationChanged(preference: Preference, newValue: Any?): Boolean {
            if (ProManagerHolder.get().isPro()) {
                return true
            } else {
                DialogUtils.showProRequired(listView.context, "自定义回顾",
                    "自定义时间范围、标签过滤等回顾规则")
                return false
            }
        }

        /**
         * Always accepts the change and reapplies the theme through ThemeApplier.
         */
        private fun onIgnoreCommentChanged(preference: Preference, newValue: Any?): Boolean {
            ThemeApplier.apply(requireContext())
            return true
        }

        private fun onStartDateClick(preference: Preference): Boolean {
            // The picker opens on the date currently held as the range start, not on today.
            showStartDatePicker(Date(ruleHolder.reviewRangeStart()))
            return true
        }

        private fun onEndDateClick(preference: Preference): Boolean {
            showEndDatePicker(Date(ruleHolder.reviewRangeEnd()))
            return true
        }

        private fun onTagScopeChanged(preference: Preference, newValue: Any?): Boolean {
            if (ProManagerHolder.get().isPro()) {
                // The new value is parsed rather than read from tagScope. Anything that is not a
                // ReviewTagScope name, or not a String, falls back to All, which then decides
                // whether the tag row shows.
                val scope = try {
                    ReviewTagScope.valueOf(newValue as String)
                } catch (e: Exception) {
                    ReviewTagScope.All
                }
                tagSelectPref.showRow(scope.needTagSelect())
                return true
            } else {
                DialogUtils.showProRequired(listView.context, "自定义回顾",
                    "自定义时间范围、标签过滤等回顾规则")
                return false
            }
        }

        /**
         * Returns true in both branches, so the click counts as handled either way. The tag picker
         * receives the current selection.
         */
        private fun onTagSelectClick(preference: Preference): Boolean {
            if (ProManagerHolder.get().isPro()) {
                TagSelectActivity.start(requireContext(), selectedTags, TagSelectActivity.defaultSource())
            } else {
                DialogUtils.showProRequired(listView.context, "自定义回顾",
                    "自定义时间范围、标签过滤等回顾规则")
            }
            return true
        }

        /**
         * Runs again whenever the custom switch fires its callback (see onViewCreated), so every
         * step here has to be repeatable. The tip and tag restore are posted to run after this
         * pass, and the range summaries wait 200 ms.
         */
        override fun initPreferences() {
            tagSelectPref.showRow(tagScope.needTagSelect())
            handler().post { showWidgetTip(this) }
            PreferenceHelper.setup(categoryWidget)
            PreferenceHelper.setup(categoryUI)

            val duration = this.duration
            // Only a custom duration shows the date rows here; for other durations they are not
            // hidden by this method.
            if (duration.isCustom) {
                startTimePref.showRow(true)
                endTimePref.showRow(true)
                Log.d("test123", "mRuleSetting.getReviewRangeStart() is " + ruleHolder.reviewRangeStart())
                Log.d("test123", "mRuleSetting.getReviewRangeEnd() is " + ruleHolder.reviewRangeEnd())
                handler().postDelayed({
                    refreshRangeSummary(this)
                }, 200L)
            }
        }

        /**
         * Besides setting the tip text, pushes the stored rule's tags into the view model. The
         * activity's observer then feeds them back through setSelectedTags, so the tag row summary
         * and selectedTags match the saved rule.
         */
        private fun showWidgetTip(fragment: RuleSettingsFragment) {
            val widgetTipPref = fragment.findPref("keyWidgetTip") as XPreferenceTip
            widgetTipPref.setTip("您也可以在桌面添加 inBox 随机回顾小组件\n然后在这里进行回顾规则设置。")
            val activity = fragment.ruleActivity
            activity.mViewModel.restoreSelectedTags(fragment.ruleHolder.reviewRule().mSelectTags)
        }

        private fun refreshRangeSummary(fragment: RuleSettingsFragment) {
            fragment.startTimePref.setSummaryText(DateUtils.formatTime(fragment.ruleHolder.reviewRangeStart()))
            fragment.endTimePref.setSummaryText(DateUtils.formatTime(fragment.ruleHolder.reviewRangeEnd()))
        }

        /**
         * DatePickerDialog and Calendar both use zero-based months, so values pass straight
         * through; a stored end in March opens with month 2.
         */
        private fun showEndDatePicker(date: Date = Date()) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            DatePickerDialog(requireContext(), { view, y, m, d ->
                onEndDateSet(this, view, y, m, d)
            }, year, month, day).show()
        }

        /**
         * The end snaps to 23:59:59 of the picked day so that day counts in full; a start and end
         * on the same day (00:00:00 and 23:59:59) pass the check. The only rule is that the end is
         * not before the stored start, and on rejection neither the summary nor the holder
         * changes.
         */
        private fun onEndDateSet(fragment: RuleSettingsFragment, view: DatePicker, year: Int, month: Int, day: Int) {
            val selectedCalendar = Calendar.getInstance()
            selectedCalendar.set(Calendar.YEAR, year)
            selectedCalendar.set(Calendar.MONTH, month)
            selectedCalendar.set(Calendar.DAY_OF_MONTH, day)
            selectedCalendar.set(Calendar.HOUR_OF_DAY, 23)
            selectedCalendar.set(Calendar.MINUTE, 59)
            selectedCalendar.set(Calendar.SECOND, 59)
            val selectedTime = selectedCalendar.time
            val start = Date(fragment.ruleHolder.reviewRangeStart())
            if (selectedTime.before(start)) {
                ToastUtils.show("结束时间不能早于开始时间")
                return
            }
            val dateStr = DateUtils.formatDate(selectedTime)
            fragment.endTimePref.setSummaryText(dateStr)
            fragment.ruleHolder.updateReviewRangeEnd(selectedTime)
        }

        /**
         * Mirrors showEndDatePicker but opens on whatever date is passed in.
         */
        private fun showStartDatePicker(date: Date = Date()) {
            val calendar = Calendar.getInstance()
            calendar.time = date
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            DatePickerDialog(requireContext(), { view, y, m, d ->
                onStartDateSet(this, view, y, m, d)
            }, year, month, day).show()
        }

        /**
         * The start snaps to 00:00:00. Picking today passes the future check because midnight is
         * not after now, while tomorrow fails it.
         */
        private fun onStartDateSet(fragment: RuleSettingsFragment, view: DatePicker, year: Int, month: Int, day: Int) {
            val selectedCalendar = Calendar.getInstance()
            selectedCalendar.set(Calendar.YEAR, year)
            selectedCalendar.set(Calendar.MONTH, month)
            selectedCalendar.set(Calendar.DAY_OF_MONTH, day)
            selectedCalendar.set(Calendar.HOUR_OF_DAY, 0)
            selectedCalendar.set(Calendar.MINUTE, 0)
            selectedCalendar.set(Calendar.SECOND, 0)
            val selectedTime = selectedCalendar.time
            // Besides a future day, a start later than the stored end is rejected, as an end
            // earlier than the start is in onEndDateSet.
            if (selectedTime.after(Date())) {
                ToastUtils.show("不能选择今天之后的时间")
                return
            }
            if (selectedTime.after(Date(fragment.ruleHolder.reviewRangeEnd()))) {
                ToastUtils.show("开始时间不能晚于结束时间")
                return
            }
            // The summary and the holder are updated together, and validateInput later checks the
            // summary text, not the holder.
            val dateStr = DateUtils.formatDate(selectedTime)
            fragment.startTimePref.setSummaryText(dateStr)
            fragment.ruleHolder.updateReviewRangeStart(selectedTime)
        }

        /**
         * On the first failure it shows a toast, highlights the row and returns false. The checks
         * run in order: tags when the scope needs them, then, for a custom duration, the start and
         * end summary texts. Dates are not compared here, since the pickers already do that when a
         * date is set.
         */
        fun validateInput(): Boolean {
            if (tagScope.needTagSelect() && selectedTags.isEmpty()) {
                ToastUtils.show("请选择标签")
                tagSelectPref.highlight()
                return false
            }
            val duration = duration
            if (duration.isCustom) {
                val startTook = startTimePref.summaryText()
                if (startTook == null || startTook.isEmpty()) {
                    ToastUtils.show("请选择开始时间")
                    startTimePref.highlight()
                    return false
                }
                val endTook = endTimePref.summaryText()
                if (endTook == null || endTook.isEmpty()) {
                    ToastUtils.show("请选择结束时间")
                    endTimePref.highlight()
                    return false
                }
            }
            return true
        }

        /**
         * Each tag becomes a SelectTag holding its tag string without prefix and its id, in
         * selection order. An empty selection gives an empty list.
         */
        fun buildSelectTags(): List<Wrap.SelectTag> {
            return selectedTags.map { tag ->
                Wrap.SelectTag(tag.getTagString(withPrefix = false), tag.tagId)
            }.toList()
        }

        /**
         * Both tags and its list must be non-null because of the !!. The summary joins each tag's
         * default getTagString() with no separator.
         */
        fun setSelectedTags(tags: Wrap.ActionSelectTag?) {
            selectedTags = tags?.list!!
            val value = StringBuilder()
            for (tag in selectedTags) {
                value.append(tag.getTagString())
            }
            tagSelectPref.setSummaryText(value.toString())
            Logger.tag("Test123").d("tagPref value is $value")
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // The callback reruns initPreferences so row visibility, the tag restore and the range
            // summaries are rebuilt.
            customSwitch.setCallback(object : Callback {
                override fun call() {
                    initPreferences()
                }
            })
        }

        override fun preferenceXml(): Int = R.xml.widget_rule

        /**
         * Each list's change runs through its matching handler, which can reject it. The date rows
         * and the tag row respond to clicks instead.
         */
        override fun bindListeners() {
            reviewDurationPref.setOnPreferenceChangeListener { preference, newValue -> onReviewModeChanged(preference, newValue) }
            sortListPref.setOnPreferenceChangeListener { preference, newValue -> onAiSortChanged(preference, newValue) }
            timeRangeListPref.setOnPreferenceChangeListener { preference, newValue -> onTimeRangeChanged(preference, newValue) }
            durationListPref.setOnPreferenceChangeListener { preference, newValue -> onDurationChanged(preference, newValue) }
            ignoreCommentListPref.setOnPreferenceChangeListener { preference, newValue -> onIgnoreCommentChanged(preference, newValue) }
            startTimePref.setOnPreferenceClickListener { preference -> onStartDateClick(preference) }
            endTimePref.setOnPreferenceClickListener { preference -> onEndDateClick(preference) }
            scopeListPref.setOnPreferenceChangeListener { preference, newValue -> onTagScopeChanged(preference, newValue) }
            tagSelectPref.setOnPreferenceClickListener { preference -> onTagSelectClick(preference) }
            // Non-Pro users get the Pro dialog and false; Pro users get true.
            customSwitch.setCheckedChangeListener(object : CompoundButtonListener {
                override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean): Boolean {
                    if (ProManagerHolder.get().isPro()) {
                        return true
                    }
                    DialogUtils.showProRequired(listView.context, "自定义回顾",
                        "自定义时间范围、标签过滤等回顾规则")
                    return false
                }
            })
        }

        private val categoryUI: XCategoryUI get() = categoryUiLazy.value
        private val categoryWidget: XCategoryUI get() = categoryWidgetLazy.value
        private val timeRangeListPref: XPreferenceListUI get() = timeRangeListLazy.value
        private val customSwitch: XSwitchUI get() = customSwitchLazy.value
        private val durationListPref: XPreferenceListUI get() = durationListLazy.value
        /**
         * scopeListPref resolves the tagScopeKey preference, while ignoreCommentListPref below
         * resolves the scopeKey one through scopeListLazy. Keep this mapping in mind when editing
         * keys.
         */
        private val scopeListPref: XPreferenceListUI get() = tagScopeListLazy.value
        private val endTimePref: XPreferenceUI get() = timeRangeEndLazy.value
        private val startTimePref: XPreferenceUI get() = timeRangeStartLazy.value
        private val sortListPref: XPreferenceListUI get() = sortListPrefLazy.value
        private val reviewDurationPref: XPreferenceListUI get() = reviewDurationLazy.value
        private val ignoreCommentListPref: XPreferenceListUI get() = scopeListLazy.value
        private val ruleActivity: ReviewRuleActivity get() = activity as ReviewRuleActivity
        /**
         * Parsed fresh from settings on each access, with "all" as the default; the stored string
         * must name a ReviewDuration constant.
         */
        private val duration: ReviewDuration get() = ReviewDuration.valueOf(ruleSettings.getString(CloudSettings.Keys.durationKey(), "all"))
        private val tagSelectPref: XPreferenceUI get() = tagSelectWidgetLazy.value

        /**
         * Read from settings on each access, so it reflects whatever value is stored at that
         * moment.
         */
        val tagScope: ReviewTagScope get() = ruleSettings.reviewTagScope()

        /**
         * The ignore-comment flag saved in the rule is the custom switch's checked state, not
         * ignoreCommentListPref's value.
         */
        fun isIgnoreComment(): Boolean = customSwitch.isChecked()
    }
}
