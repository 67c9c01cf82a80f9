/*
 * Checks and stores the editor's draft through the history repository, blocking the calling thread
 * until the IO work finishes.
 */
package name.sydalia.think

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import name.sydalia.think.main.input.HistoryRepositoryFactory

/** Keeps the main editor's unsent text as a draft, and tells whether there is one not saved as a note yet. */
class DraftManager(activity: Activity) {

    /**
     * True when the repository's latest entry is non-null; a new HistoryRepositoryFactory is made
     * on every call.
     */
    fun hasUnsaved(): Boolean = runBlocking(Dispatchers.IO) { HistoryRepositoryFactory().latest() } != null

    /** Keeps [text] as the draft; an empty or blank editor (as after a saved note) leaves none. */
    fun save(text: String) = runBlocking(Dispatchers.IO) { HistoryRepositoryFactory().save(text) }
}
