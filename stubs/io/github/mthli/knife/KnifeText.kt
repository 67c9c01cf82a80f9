/*
 * The library's KnifeText styles text with bold, italic, underline, strikethrough, bullet, quote
 * and link spans and converts to and from HTML; none of that is here, so typed or set text stays
 * unstyled.
 */
package io.github.mthli.knife

import android.content.Context
import android.text.TextWatcher
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import name.sydalia.think.MarkCharsType

/**
 * Stand-in for the editor of the Knife library in the fork this app used (its members have the
 * fork's short names). A plain EditText with only the members the app calls: it reports the
 * cursor's line and a "#tag" being typed through [e], and inserts or replaces tags.
 */
class KnifeText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatEditText(context, attrs) {

    /** The editor's callbacks: a cursor line, f/g a "#prefix" typed at an index. */
    interface e {
        fun a(line: String)
        fun b(i: Int, prefix: String)
        fun c(i: Int)
        fun d(i: Int, markCharsType: MarkCharsType)
        fun e(i: Int)
        fun f(i: Int, prefix: String)
        fun g(prefix: String, i: Int)
    }

    private var callback: e? = null

    fun setEditCallback(callback: e) {
        this.callback = callback
    }

    fun setTextChangeListener(listener: TextWatcher) {
        addTextChangedListener(listener)
    }

    val content: String
        get() = text.toString()

    /** Tells the callback the cursor's line and, when the cursor ends a "#word", that word. */
    fun checkCursor() {
        val cb = callback ?: return
        val s = text?.toString() ?: return
        val pos = selectionEnd
        if (pos < 0) return
        cb.a(s.substring(s.lastIndexOf('\n', pos - 1) + 1, s.indexOf('\n', pos).let { if (it < 0) s.length else it }))
        val start = s.lastIndexOf('#', pos - 1)
        if (start >= 0 && s.substring(start + 1, pos).none { it.isWhitespace() || it == '#' }) {
            cb.f(start, s.substring(start + 1, pos))
        }
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        checkCursor()
    }

    /** The "#word" that starts at [index], or null. */
    fun F(index: Int): String? {
        val s = text?.toString() ?: return null
        if (index !in s.indices) return null
        return s.substring(index).takeWhile { !it.isWhitespace() }
    }

    /** Inserts "#tag " at the cursor. */
    fun Y(tag: String) {
        val at = selectionStart.coerceAtLeast(0)
        text?.insert(at, "#$tag ")
    }

    /** Replaces [matchText] at [index] with "#tag ". */
    fun l0(index: Int, matchText: String, tag: String) = l0(index, index + matchText.length, tag)

    /** Replaces the text from [start] to [end] with "#tag ". */
    fun l0(start: Int, end: Int, tag: String) {
        text?.replace(start, end, "#$tag ")
        setSelection(start + tag.length + 2)
    }
}
