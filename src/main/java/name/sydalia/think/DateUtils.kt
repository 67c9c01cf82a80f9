/*
 * Turns milliseconds or Dates into day or minute strings, building a new formatter in the default
 * locale on each call.
 */
package name.sydalia.think

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateUtils {
    /** The day of a time in milliseconds, as 2024-05-01. */
    fun format(time: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date(time))

    fun formatDate(date: Date): String = format(date.time)

    fun formatDate(time: Long): String = format(time)

    fun formatTime(time: Long): String = formatTime(Date(time))

    /** A note's time, as 2024-05-01 08:30. */
    fun formatTime(date: Date): String = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(date)

    /**
     * format(Long) gives only the day, but format(Date) gives the day and the time, as formatTime
     * does.
     */
    fun format(date: Date) = formatTime(date)
}

typealias DateHelper = DateUtils
