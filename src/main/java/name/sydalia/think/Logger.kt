/*
 * Thin wrappers over android.util.Log. Every call builds a Tagged for a tag, or for "Think" when
 * none is given, and writes at debug, info, warn or error level. All the same-meaning names end in
 * these four Log calls.
 */
package name.sydalia.think

import android.util.Log

/** The app's log, written to logcat. */
object Logger {

    private const val TAG = "Think"

    class Tagged(private val tag: String) {
        fun d(msg: String) {
            Log.d(tag, msg)
        }

        fun log(msg: String) = d(msg)

        fun debug(msg: String) = d(msg)

        fun info(msg: String) {
            Log.i(tag, msg)
        }

        fun i(msg: String) = info(msg)

        fun w(msg: String) {
            Log.w(tag, msg)
        }

        fun warn(msg: String) = w(msg)

        /**
         * With no throwable this goes to error(msg, null), which logs the message alone.
         */
        fun e(msg: String) = error(msg)

        fun e(t: Throwable, msg: String) {
            Log.e(tag, msg, t)
        }

        fun error(t: Throwable, msg: String) = e(t, msg)

        fun error(msg: String, t: Throwable? = null) {
            Log.e(tag, msg, t)
        }
    }

    fun tag(tag: String) = Tagged(tag)

    fun withTag(tag: String) = Tagged(tag)

    /** A null tag (the transient TAG of an object that Gson or an Intent gave back) logs under the app's tag. */
    fun forTag(tag: String?) = Tagged(tag ?: TAG)

    fun tagged(tag: String) = Tagged(tag)

    fun get(tag: String) = Tagged(tag)

    /** Errors worth a report: written to the log under their own tag. */
    object ErrorLoggerHolder {
        // Logged at error level under the tag "ErrorReport". Nothing else is done with it.
        fun report(msg: String) = Tagged("ErrorReport").error(msg)
    }

    fun log(msg: String) = Tagged(TAG).log(msg)

    fun info(msg: String) = Tagged(TAG).info(msg)

    fun log(tag: String, msg: String) = Tagged(tag).log(msg)

    fun error(msg: String) = Tagged(TAG).error(msg)

    fun d(tag: String, msg: String) = Tagged(tag).d(msg)

    fun e(tag: String, msg: String, t: Throwable) = Tagged(tag).e(t, msg)

    /**
     * Logs without a stack trace; the three-argument e adds the throwable.
     */
    fun e(tag: String, msg: String) = error(tag, msg)

    fun debug(msg: String) = d("Think", msg)

    fun error(tag: String, msg: String) {
        Log.e(tag, msg)
    }
}

/** The same log under the names some screens use. */
typealias DebugLogger = Logger

object AppLog {
    /** Errors that are logged and otherwise go on. */
    object ErrorLoggerHolder {
        /**
         * Goes to Logger.error, so the message is logged under the "Think" tag.
         */
        fun error(msg: String) = Logger.error(msg)
    }
}
typealias LogUtils = Logger
