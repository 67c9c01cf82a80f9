/*
 * Declares the log-line callback and appends log lines to a file, one per line.
 */
package name.sydalia.think

import java.io.File

/** The log lines' listener type. */
object EventBus {

    fun interface LogListener {
        fun onLog(log: String)
    }
}

/** Appends log lines to [file]. */
class LogWriter(private val file: File) {
    fun write(log: String) = file.appendText(log + "\n")
}
