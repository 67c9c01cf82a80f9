package name.sydalia.think

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import androidx.annotation.StringRes

/** The text field of an input dialog. */
typealias DialogView = EditText

/** Dialogs that ask for a line of text. */
object DialogBuilder {

    fun interface InputCallback {
        fun onInput(result: String, view: DialogView, dialog: MaterialDialog)
    }

    open class Input(private val context: Context) {
        private val edit = EditText(context)
        private val builder = AlertDialog.Builder(context).setView(edit)
        private var confirm = context.getString(R.string.action_confirm)
        private var closeOnOutside = true
        private var callback: InputCallback? = null

        fun title(title: String) = apply { builder.setTitle(title) }
        fun title(@StringRes title: Int) = apply { builder.setTitle(title) }
        fun hint(hint: String) = apply { edit.hint = hint }
        fun confirm(text: String) = apply { confirm = text }
        fun positiveText(@StringRes text: Int) = confirm(context.getString(text))
        fun prefill(text: String?) = apply { edit.setText(text) }
        fun cancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }
        fun canceledOnTouchOutside(cancel: Boolean) = apply { closeOnOutside = cancel }
        fun build() = this
        fun onInput(callback: InputCallback) = apply { this.callback = callback }
        fun onSubmit(callback: InputCallback) = onInput(callback)

        fun show() {
            lateinit var dialog: MaterialDialog
            builder.setPositiveButton(confirm) { _, _ -> callback?.onInput(edit.text.toString(), edit, dialog) }
            val alert = builder.create()
            alert.setCanceledOnTouchOutside(closeOnOutside)
            dialog = MaterialDialog(alert)
            dialog.show()
        }
    }

    class InputBuilder(context: Context) : Input(context)
}
