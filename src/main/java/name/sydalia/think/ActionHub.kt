package name.sydalia.think

import android.content.Context

/** Hands the clicks on links and tags in note cards to the handler the app set. */
object ActionHub {

    interface Handler {
        /** A link to note [id], titled [title]. */
        fun handleLinkClick(context: Context, id: Long, title: String)

        /** Tag [tag] (without "#") in note [id]. */
        fun handleTagClick(id: Long, tag: String)
    }

    private var handler: Handler? = null

    fun setHandler(handler: Handler?) {
        this.handler = handler
    }

    fun getHandler(): Handler? = handler
}
