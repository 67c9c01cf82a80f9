/*
 * Describes server-config promotions. Each read of isStarted or isExpired parses the start or end
 * string again and compares it with the device clock.
 */
package name.sydalia.account.entity

import java.text.SimpleDateFormat
import java.util.Locale

/** A promotion ("activity") of the server config, shown in a dialog while it runs. */
class ActivityPromo(
    val id: String,
    val type: String,
    val title: String,
    val subtitle: String,
    val actionText: String,
    val actionUrl: String,
    val secondaryActionText: String,
    val secondaryActionUrl: String,
    /** ISO-8601 times, such as 2026-01-01T00:00:00Z. */
    val startTime: String,
    val endTime: String,
    val targetUsers: String,
    val pillText: String?,
    val highlights: List<Highlight>? = null,
    val dismissible: Boolean = true
) {
    val isStarted: Boolean get() = time(startTime) <= System.currentTimeMillis()
    /**
     * Only a time strictly before now counts as expired, so at the exact end millisecond the promo
     * is still running.
     */
    val isExpired: Boolean get() = time(endTime) < System.currentTimeMillis()

    private fun time(iso: String): Long =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX", Locale.US).parse(iso)?.time ?: 0
}

class Highlight(val title: String, val desc: String)

/** The app's config from the server. */
class AppServerConfig(val activities: List<ActivityPromo>?)
