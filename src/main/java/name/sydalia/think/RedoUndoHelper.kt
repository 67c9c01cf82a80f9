/*
 * Records the editor's whole text before every change so it can be put back. Each edit pushes the
 * old text onto the undo stack and empties the redo stack. undo and redo move the current text to
 * the opposite stack and set the one they popped.
 */
package name.sydalia.think

import android.text.Editable
import android.text.TextWatcher
import io.github.mthli.knife.KnifeText

/** Undo and redo of the editor's text, keeping at most [maxSize] steps. */
class RedoUndoHelper(private val editor: KnifeText) : TextWatcher {

    var maxSize = 100

    private val undoStack = ArrayDeque<String>()
    private val redoStack = ArrayDeque<String>()
    /**
     * Set while undo or redo writes the text, so that setText is not recorded as a new edit and
     * does not clear the redo stack.
     */
    private var applying = false

    init {
        editor.addTextChangedListener(this)
    }

    fun setMaxHistorySize(size: Int) {
        maxSize = size
    }

    fun undo() = step(undoStack, redoStack)

    fun redo() = step(redoStack, undoStack)

    private fun step(from: ArrayDeque<String>, to: ArrayDeque<String>) {
        // An empty stack makes undo or redo do nothing.
        val text = from.removeLastOrNull() ?: return
        to.addLast(editor.text.toString())
        applying = true
        editor.setText(text)
        editor.setSelection(text.length)
        applying = false
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        if (applying) return
        undoStack.addLast(s.toString())
        // Dropping the oldest entry holds the stack at maxSize. With 100 entries stored, the 101st
        // edit removes the first.
        if (undoStack.size > maxSize) undoStack.removeFirst()
        redoStack.clear()
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {}
}
