/*
 * Sends sync log lines to a logger tagged "Sync-" plus the category name (for example
 * "Sync-SYNC_START"), at info, warning or error level.
 */
package name.sydalia.think.sync.model

import name.sydalia.think.Logger

/** The log of sync events, by category. */
object SyncEventLog {

    enum class Category { SYNC_START, SYNC_END, SYNC_UPLOAD }

    fun info(category: Category, msg: String) = Logger.forTag("Sync-$category").info(msg)

    fun warn(category: Category, msg: String) = Logger.forTag("Sync-$category").w(msg)

    fun error(category: Category, msg: String) = Logger.forTag("Sync-$category").error(msg)
}
