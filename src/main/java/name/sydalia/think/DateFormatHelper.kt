/*
 * Formats a date with seconds for display, using a new SimpleDateFormat with a Chinese locale on
 * each call.
 */
package name.sydalia.think

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateFormatHelper {

    /** A date and time such as "2024-03-05 14:30:00", in the device's time zone. */
    fun format(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(date)
}
