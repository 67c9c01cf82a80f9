/*
 * Lists the review time spans; startTime and endTime are null for both entries here.
 */
package name.sydalia.think.entity.review

import java.util.Date

/**
 * The time span of a review. A custom span takes its bounds from the rule itself; the others give
 * theirs here (null = unbounded).
 */
enum class ReviewDuration(val title: String) {
    all("全部时间"),
    custom("自定义");

    val isCustom: Boolean get() = this == custom

    val startTime: Date? get() = null

    val endTime: Date? get() = null
}
