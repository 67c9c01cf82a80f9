/*
 * Keeps the review rule as JSON in the app's preferences, together with a custom range stored as
 * two epoch-millisecond values. reviewRule and getRule read the same value and fall back to a new
 * ReviewRule. save stamps the current range onto the rule before writing it, so the range must be
 * updated first.
 */
package name.sydalia.think

import name.sydalia.think.entity.review.ReviewRule
import java.util.Calendar
import java.util.Date

/**
 * The review rule that the review widgets follow, kept as JSON in the app's settings, and the custom
 * date range picked for it (today until one is picked). ReviewRuleSetting is its other name.
 */
class ReviewRuleHolder {

    fun reviewRule(): ReviewRule =
        appPrefs().getString(KEY_RULE, null)?.let { JsonHelper().fromJson<ReviewRule>(it, ReviewRule::class.java) } ?: ReviewRule()

    fun getRule(): ReviewRule = reviewRule()

    /** Saves the rule with the picked range, which a custom duration reads. */
    fun save(rule: ReviewRule) {
        rule.startDateTime = reviewRangeStart()
        rule.endDateTime = reviewRangeEnd()
        appPrefs().edit().putString(KEY_RULE, JsonHelper().toJson(rule)).apply()
    }

    /**
     * An unset start means today at 00:00:00.000 local time. An unset end means today at
     * 23:59:59.000.
     */
    fun reviewRangeStart(): Long = appPrefs().getLong(KEY_START, today(0, 0, 0))

    fun reviewRangeEnd(): Long = appPrefs().getLong(KEY_END, today(23, 59, 59))

    fun updateReviewRangeStart(date: Date) = appPrefs().edit().putLong(KEY_START, date.time).apply()

    fun updateReviewRangeEnd(date: Date) = appPrefs().edit().putLong(KEY_END, date.time).apply()

    /**
     * Only the time of day is reset, so the date is the current one in the default time zone.
     */
    private fun today(hour: Int, minute: Int, second: Int): Long = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, hour)
        set(Calendar.MINUTE, minute)
        set(Calendar.SECOND, second)
        set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private companion object {
        const val KEY_RULE = "keyReviewRule"
        const val KEY_START = "reviewRangeStart"
        const val KEY_END = "reviewRangeEnd"
    }
}

typealias ReviewRuleSetting = ReviewRuleHolder
