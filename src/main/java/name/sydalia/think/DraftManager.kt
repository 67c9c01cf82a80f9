package name.sydalia.think

import android.app.Activity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import name.sydalia.think.main.input.HistoryRepositoryFactory

/** Tells whether the main editor holds a draft that is not saved as a note yet. */
class DraftManager(activity: Activity) {

    fun hasUnsaved(): Boolean = runBlocking(Dispatchers.IO) { HistoryRepositoryFactory().latest() } != null
}
