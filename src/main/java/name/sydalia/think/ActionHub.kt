/*
 * A registry shared across the whole process: a click handler that App installs at start, plus
 * view-model slots that the tag pickers and the main screen look up. Models stay held until they
 * are replaced or unregistered, so a screen that registers should unregister when it closes.
 */
package name.sydalia.think

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import name.sydalia.base.entity.Wrap

/**
 * Hands the clicks on links and tags in note cards to the handler the app set, and the tags picked
 * in TagSelectActivity to the model that asked (each asking model registers itself here).
 */
object ActionHub {

    interface Handler {
        /** A link to note [id], titled [title]. */
        fun handleLinkClick(context: Context, id: Long, title: String)

        /** Tag [tag] (without "#") in note [id]. */
        fun handleTagClick(id: Long, tag: String)
    }

    /**
     * Null until set; App.onCreate installs a NoteLinkHandler here.
     */
    private var handler: Handler? = null

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    fun getHandler(): Handler? = handler

    var mainViewModel: MainViewModel? = null

    /** The model of the main screen, which opens the entries it is handed. */
    fun getReceiver(): MainViewModel? = mainViewModel
    var searchViewModel: SelectTagReceiver? = null
    var patchEvents: SelectTagReceiver? = null
    var reviewViewModel: SelectTagReceiver? = null

    private var registered: PatchEvents? = null

    /** The open review rule screen's model: it takes the tags picked for the review's tag scope. */
    fun register(events: PatchEvents) {
        registered = events
        reviewViewModel = events
    }

    fun unregister() {
        // Identity check: reviewViewModel is cleared only while it still holds the registered
        // model, so a model assigned since then is kept.
        if (reviewViewModel === registered) reviewViewModel = null
        registered = null
    }

    fun registered(): PatchEvents? = registered
}

/** A value stream that may be fed from any thread. */
class EventChannel<T> : MutableLiveData<T>() {
    /**
     * All four forms post, so any thread may send. If several posts arrive before the main thread
     * runs, only the last value is delivered.
     */
    fun send(value: T) = postValue(value)

    fun post(value: T) = postValue(value)

    fun emit(value: T) = postValue(value)

    fun update(value: T) = postValue(value)
}

/** A screen's model that takes the tags picked in TagSelectActivity. */
open class SelectTagReceiver : ViewModel() {
    val selectTagChannel = EventChannel<Wrap.ActionSelectTag>()
}
