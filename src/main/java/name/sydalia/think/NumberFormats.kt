/*
 * Formats numbers as integers with China-locale grouping, whatever the device's locale.
 */
package name.sydalia.think

import java.text.NumberFormat
import java.util.Locale

object NumberFormats {

    /** Groups the thousands, e.g. 12345 → "12,345". */
    fun format(number: Number): String = NumberFormat.getIntegerInstance(Locale.CHINA).format(number)
}
