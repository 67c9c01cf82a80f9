/*
 * Exposes the recorded changes as LiveData. refresh reloads them, and clearLogs deletes them and
 * reloads, both in viewModelScope.
 */
package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.InboxOperator

/** The recorded changes (table "action"), newest first. */
class OperatorLogViewModel : ViewModel() {

    private val logs = MutableLiveData<List<InboxOperator>>()

    fun logs(): LiveData<List<InboxOperator>> = logs

    fun refresh() {
        viewModelScope.launch { logs.value = App.getInstance().actionDao().all() }
    }

    /** Deletes every recorded change, then shows the empty list. */
    fun clearLogs() {
        viewModelScope.launch {
            App.getInstance().actionDao().clear()
            // Reloaded from the DAO rather than set to an empty list, so the screen shows what the
            // table really holds after clear.
            logs.value = App.getInstance().actionDao().all()
        }
    }
}
