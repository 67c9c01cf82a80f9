/*
 * Passes each log message from the event bus to a log writer, unchanged.
 */
package name.sydalia.think.main

import name.sydalia.think.EventBus
import name.sydalia.think.LogWriter

class LogForwarder(val writer: LogWriter) : EventBus.LogListener {

    override fun onLog(log: String) {
        writer.write(log)
    }

}
