/*
 * Lazily creates one shared second-precision timestamp formatter for the China locale.
 */
package name.sydalia.think.data.cloud

import java.text.SimpleDateFormat
import java.util.Locale

internal val sdf by lazy {
    SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
}
