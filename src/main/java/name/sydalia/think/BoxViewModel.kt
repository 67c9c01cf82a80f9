/*
 * Keeps the boxes, which are the tags with isBox set, in LiveData for the box screens. Every load
 * goes through all(), which runs under a Mutex shared by all instances and adds a default box when
 * none exists. Reads run in viewModelScope. Writes run in GlobalScope, so they go on after the
 * ViewModel is cleared.
 */
package name.sydalia.think

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import name.sydalia.think.entity.XBox
import name.sydalia.think.entity.XTag

/** The boxes (the box tags) in their saved order, and the one box a settings screen shows. */
class BoxViewModel : ViewModel() {

    val boxes = MutableLiveData<List<XBox>>()
    private val box = MutableLiveData<XBox?>()
    /**
     * A getter, so each use asks the database for the DAO.
     */
    private val dao get() = App.database.tagDao()

    fun boxLiveData(): LiveData<XBox?> = box

    private suspend fun all(): List<XBox> = lock.withLock {
        // When there are no boxes, this inserts one default box and takes its id from the insert,
        // so the list is never empty.
        val tags = dao.all().filter { it.isBox }.ifEmpty {
            val defaultBox = XTag(name = App.instance().getString(R.string.box_default), isBox = true)
            defaultBox.tagId = dao.insert(defaultBox)
            listOf(defaultBox)
        }
        // The box with the smallest tagId is marked as the first box.
        val first = tags.minOf { it.tagId }
        // Orders by sort, then by tagId. Example: sort values 1, 0, 0 with ids 3, 5, 4 come out as
        // ids 4, 5, 3.
        tags.sortedWith(compareBy({ it.sort }, { it.tagId })).map { XBox(it, it.tagId == first) }
    }

    fun load() {
        viewModelScope.launch { boxes.value = all() }
    }

    fun loadBox(boxId: String) {
        viewModelScope.launch { box.value = all().find { it.boxId == boxId } }
    }

    fun addBox(name: String, order: Int) {
        viewModelScope.launch {
            // The new box goes into the current workspace, and the list is loaded again
            // afterwards.
            dao.insert(XTag(name = name, isBox = true, sort = order, workspaceId = ThinkApp.currentWorkspaceId))
            boxes.value = all()
        }
    }

    /** Changes are written on, even when the screen closes at once. */
    @OptIn(DelicateCoroutinesApi::class)
    private fun write(change: suspend () -> Unit) {
        GlobalScope.launch { change() }
    }

    /**
     * Each box's sort becomes its index in the list, from 0 up.
     */
    fun saveBoxOrder(list: List<XBox>) = write { list.forEachIndexed { index, box -> dao.updateSort(box.tag.tagId, index) } }

    fun updateBox(box: XBox) = write { dao.update(box.tag) }

    /** Shows or hides the box's notes on home. */
    fun updateIncludeInHome(box: XBox, include: Boolean) = write { setInHome(box, include) }

    private suspend fun setInHome(box: XBox, include: Boolean) {
        // Changes the flag on the box and, through tagRefDao, on every note in it, so notes of a
        // box left out of home carry notInHomeForTag.
        box.includeInHome = include
        dao.update(box.tag)
        App.database.tagRefDao().getTagWithBlocks(box.tag.tagId)?.blockList.orEmpty().forEach {
            it.notInHomeForTag = !include
            App.database.blockDao().updateBlock(it)
        }
    }

    /** Deletes the box; its notes stay, out of it. */
    fun deleteBox(box: XBox) = write {
        // Puts the notes back on home first, so none stay hidden once their box is gone.
        setInHome(box, true)
        App.database.tagRefDao().deleteRefs(box.tag.tagId)
        dao.deleteTag(box.tag)
    }

    private companion object {
        /** One default box, however many loads run at once. */
        val lock = Mutex()
    }
}
