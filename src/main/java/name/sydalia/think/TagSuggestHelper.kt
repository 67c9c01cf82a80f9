/*
 * Shows a drop-down list of matching tag names under the note editor while the user types a
 * "#prefix", and reports the chosen one with the text range to replace. attach must run before
 * suggest, hide or dismiss, since it creates the ListView and PopupWindow they use. The names come
 * from the TagNames cache, which attach also refreshes in the background.
 */
package name.sydalia.think

import android.app.Activity
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.PopupWindow
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TagSuggestion {
    /** A picked tag and the "#prefix" it replaces, from [start] to [end] ([start] -1: none). */
    class TagSelection(val tagText: String?, val start: Int, val end: Int, private val match: String) {
        /**
         * A null tagText yields an empty name.
         */
        fun name() = tagText ?: ""
        fun matchIndex() = start
        fun matchText() = match
    }
}

/** The list of tags under the editor that matches the "#prefix" being typed. */
class TagSuggestHelper(private val activity: Activity, private val listener: TagSelectListener) {

    interface TagSelectListener {
        fun onTagSelected(selection: TagSuggestion.TagSelection)
        fun resetPendingIndex() {}
        fun resetSelectedTagIndex() {}
    }

    /**
     * lateinit: calling suggest, hide or dismiss before attach throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var listView: ListView
    private lateinit var popup: PopupWindow

    /** Builds the list and reloads the tag names. */
    fun attach() {
        // Each attach creates a new list and popup, replacing the earlier ones without dismissing
        // them.
        listView = ListView(activity)
        popup = PopupWindow(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (activity as? LifecycleOwner)?.lifecycleScope?.launch(Dispatchers.IO) { TagNames.reload() }
    }

    fun start() = attach()

    fun suggest(names: List<String>, prefix: String, editor: KnifeText, index: Int) {
        // Matches anywhere in the name, ignoring case, not only at the start. With no match, the
        // popup is dismissed.
        val matches = names.filter { it.contains(prefix, ignoreCase = true) }
        if (matches.isEmpty()) return hide()
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, matches.map { "#$it" })
        // The listener captures this call's matches and index, so every call replaces it. The
        // range covers the "#" plus the prefix: with index 10 and prefix "wo", end is 13 and the
        // match text is "#wo".
        listView.setOnItemClickListener { _, _, i, _ ->
            listener.onTagSelected(TagSuggestion.TagSelection(matches[i], index, index + prefix.length + 1, "#$prefix"))
        }
        listener.resetPendingIndex()
        listener.resetSelectedTagIndex()
        // The popup is only anchored when it is not already shown, so later calls just swap the
        // list contents.
        if (!popup.isShowing) popup.showAsDropDown(editor)
    }

    fun showSuggestions(tags: TagNames, prefix: String, editor: KnifeText, index: Int) =
        suggest(tags.names(), prefix, editor, index)

    fun hide() = popup.dismiss()

    fun dismiss() = hide()
}
