/*
 * Holds the quick-phrase list and the events the add dialog posts into. load fills listData from
 * the database, and saveOrder persists a new order.
 */
package name.sydalia.think

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import name.sydalia.think.entity.XQuick

/** The quick phrases of SettingQuickActivity; the add dialog hands its result back through the events. */
class QuickViewModel : ViewModel() {

    val listData = MutableLiveData<List<XQuick>>()
    val addEvent = MutableLiveData<XQuick>()
    val updateEvent = MutableLiveData<XQuick>()
    val removeEvent = MutableLiveData<XQuick>()

    private val dao get() = App.database.quickDao()

    fun load() {
        viewModelScope.launch { listData.value = dao.all() }
    }

    /** Stores [list] as the phrases, in its order. */
    fun saveOrder(list: List<XQuick>) {
        // The list is copied before the coroutine runs, so later changes to the caller's list
        // don't alter what is saved.
        val copy = list.toList()
        viewModelScope.launch { dao.replaceAll(copy) }
    }
}
