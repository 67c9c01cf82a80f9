/*
 * Builds text-input and yes/no dialogs on top of AlertDialog. DialogBuilder collects options in
 * fields, and show() applies them. It sets the button texts with no listeners, then creates the
 * AlertDialog, wraps it in MaterialDialog and shows it. After that it replaces the positive and
 * neutral handlers, which lets it keep the dialog open after confirm. Most setters are second
 * names for one another, and all return the builder for chaining.
 */
package name.sydalia.think

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.text.InputFilter
import android.view.View
import android.widget.EditText
import androidx.annotation.StringRes
import androidx.core.widget.doAfterTextChanged

/** The text field of an input dialog; a tip set on it shows as the field's error. */
class DialogView(context: Context) : EditText(context) {
    /**
     * A fixed id lets the field be found by R.id.dialog_input.
     */
    init {
        id = R.id.dialog_input
    }

    fun setTip(text: String) {
        error = text
    }

    fun setTip(@StringRes text: Int) = setTip(context.getString(text))
}

/**
 * A dialog that asks for a text: the confirm button hands it to the input callback, and closes the dialog
 * unless autoDismiss(false); a neutral button may act on the field while the dialog stays open. With the counter
 * enabled, the message ends with the text's length and its length filter's limit.
 */
open class DialogBuilder(private val context: Context) {

    /**
     * Receives the field's text, the field itself for setTip, and the dialog, which the callback
     * must dismiss itself when autoDismiss(false) is set.
     */
    fun interface InputCallback {
        fun onInput(result: String, view: DialogView, dialog: MaterialDialog)
    }

    /**
     * Gets the tapped button and the builder, whose setInputText can change the field while the
     * dialog stays open.
     */
    fun interface NeutralListener {
        fun onClick(view: View, dialog: DialogBuilder)
    }

    /**
     * The same contract as NeutralListener under another name.
     */
    fun interface ButtonCallback : NeutralListener

    /**
     * There is one field per builder, and setters that touch it change it at once, before show.
     */
    private val view = DialogView(context)
    private val builder = AlertDialog.Builder(context).setView(view)
    private var confirm = context.getString(R.string.action_confirm)
    private var closeOnOutside = true
    /**
     * Checked when the positive button is tapped, not when it is set.
     */
    private var closeOnConfirm = true
    private var counter = false
    private var message: CharSequence? = null
    private var callback: InputCallback? = null
    private var neutral: Pair<String, NeutralListener>? = null

    fun title(title: String) = apply { builder.setTitle(title) }
    fun title(@StringRes title: Int) = apply { builder.setTitle(title) }
    fun setTitle(@StringRes title: Int) = title(title)
    fun titleRes(@StringRes title: Int) = title(title)
    fun message(message: String) = apply { this.message = message }
    fun content(content: String) = message(content)
    fun setTip(@StringRes tip: Int) = message(context.getString(tip))
    fun hint(hint: String) = apply { view.hint = hint }
    fun setHint(hint: String) = hint(hint)
    fun confirm(text: String) = apply { confirm = text }
    fun positiveText(@StringRes text: Int) = confirm(context.getString(text))
    fun setPositiveButton(@StringRes text: Int) = positiveText(text)
    fun positiveRes(@StringRes text: Int) = positiveText(text)
    fun cancelButton() = apply { builder.setNegativeButton(android.R.string.cancel, null) }
    fun withNegativeButton() = cancelButton()
    /**
     * A null text empties the field; input() does the same.
     */
    fun prefill(text: String?) = apply { view.setText(text) }
    fun input(text: String?) = prefill(text)
    fun input() = prefill(null)
    fun enableCounter() = apply { counter = true }
    fun setMinLines(lines: Int) = apply { view.minLines = lines }
    /**
     * A LengthFilter among these filters supplies the limit that the counter shows.
     */
    fun setFilters(filters: Array<InputFilter>) = apply { view.filters = filters }
    /**
     * Single line is the inverse of multiLine.
     */
    fun setMultiLine(multiLine: Boolean) = apply { view.isSingleLine = !multiLine }
    fun cancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }
    fun setCancelable(cancelable: Boolean) = cancelable(cancelable)
    /**
     * Applied to the created dialog in show, because AlertDialog.Builder has no such option.
     */
    fun canceledOnTouchOutside(cancel: Boolean) = apply { closeOnOutside = cancel }
    fun cancelOnTouchOutside(cancel: Boolean) = canceledOnTouchOutside(cancel)
    fun autoDismiss(autoDismiss: Boolean) = apply { closeOnConfirm = autoDismiss }
    /**
     * Returns the builder unchanged; nothing appears until show() is called.
     */
    fun build() = this
    fun onInput(callback: InputCallback) = apply { this.callback = callback }
    fun onSubmit(callback: InputCallback) = onInput(callback)
    fun inputCallback(callback: InputCallback) = onInput(callback)
    fun setInputCallback(callback: InputCallback) = onInput(callback)
    fun inputListener(callback: InputCallback) = onInput(callback)
    fun neutralButton(text: String, listener: NeutralListener) = apply { neutral = text to listener }
    fun setNeutralButton(text: String, listener: NeutralListener) = neutralButton(text, listener)

    /** Replaces the text of the field of the dialog shown. */
    fun setInputText(text: String) = view.setText(text)
    fun setInput(text: String) = setInputText(text)

    fun show() {
        // No listener is given here, because AlertDialog closes itself after a builder listener
        // runs; the real handler is set after show.
        builder.setPositiveButton(confirm, null)
        neutral?.let { builder.setNeutralButton(it.first, null) }
        // Only the first LengthFilter counts; with none, the counter shows the length alone.
        val limit = view.filters.filterIsInstance<InputFilter.LengthFilter>().firstOrNull()?.max
        // For the message "Name", a 20-character LengthFilter and the text "abc", this gives
        // "Name\n3/20"; without a message it is just "3/20".
        val text = { listOfNotNull(message, if (counter) "${view.length()}${limit?.let { "/$it" }.orEmpty()}" else null).joinToString("\n") }
        // The message is set before create whenever the counter is on, so the dialog opens with
        // the count already shown.
        if (message != null || counter) builder.setMessage(text())
        val alert = builder.create()
        alert.setCanceledOnTouchOutside(closeOnOutside)
        // Each edit rewrites the whole message, keeping the original text and showing the new
        // count.
        if (counter) view.doAfterTextChanged { alert.setMessage(text()) }
        val dialog = MaterialDialog(alert)
        dialog.show()
        // The buttons exist only once the dialog is shown, so this must come after show(); this
        // handler replaces the default close.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            callback?.onInput(view.text.toString(), view, dialog)
            // With autoDismiss(false) the dialog stays open, so the callback can show an error
            // with setTip and let the user try again.
            if (closeOnConfirm) dialog.dismiss()
        }
        // The neutral button never closes the dialog; its listener gets the builder, not the
        // dialog.
        neutral?.let { (_, listener) ->
            alert.getButton(DialogInterface.BUTTON_NEUTRAL).setOnClickListener { listener.onClick(it, this) }
        }
    }

    /**
     * Input, InputBuilder and Builder are the same builder under other names.
     */
    open class Input(context: Context) : DialogBuilder(context)

    class InputBuilder(context: Context) : Input(context)

    class Builder(context: Context) : DialogBuilder(context)
}

/** A yes/no dialog, the AlertDialog builder under the names some screens use. */
class ConfirmDialogBuilder(context: Context) : AlertDialog.Builder(context) {
    /**
     * Each method wraps the matching AlertDialog.Builder setter and returns the builder.
     */
    fun title(title: String) = apply { setTitle(title) }
    fun title(@StringRes title: Int) = apply { setTitle(title) }
    fun positiveButton(@StringRes text: Int, listener: DialogInterface.OnClickListener) = apply { setPositiveButton(text, listener) }
    fun negativeButton(@StringRes text: Int, listener: DialogInterface.OnClickListener?) = apply { setNegativeButton(text, listener) }
    fun message(message: String) = apply { setMessage(message) }
    fun positive(text: String, listener: DialogInterface.OnClickListener) = apply { setPositiveButton(text, listener) }
    fun negative(text: String, listener: DialogInterface.OnClickListener?) = apply { setNegativeButton(text, listener) }
}

/** The input dialog under the names the box settings use. */
object InputDialog {
    fun interface InputListener : DialogBuilder.InputCallback

    /**
     * Extends the outer DialogBuilder, named in full because this class hides that name inside
     * InputDialog.
     */
    class DialogBuilder(context: Context) : name.sydalia.think.DialogBuilder(context)
}
