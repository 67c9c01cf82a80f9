package name.sydalia.think

import android.app.AlertDialog
import android.content.Context
import android.view.View
import androidx.annotation.StringRes

/** A dialog with a title, a message and up to two buttons. */
class MaterialDialog(private val dialog: AlertDialog) {

    fun show() = dialog.show()

    fun dismiss() = dialog.dismiss()

    fun interface ClickListener {
        fun onClick(v: View, dialog: MaterialDialog)
    }

    open class DialogBuilder(context: Context) {
        private val builder = AlertDialog.Builder(context)
        private var positive: Pair<Int, ClickListener>? = null

        fun title(title: String) = apply { builder.setTitle(title) }
        fun title(@StringRes title: Int) = apply { builder.setTitle(title) }
        fun message(message: String) = apply { builder.setMessage(message) }
        fun withSubtitle(subtitle: String) = message(subtitle)
        fun positiveButton(@StringRes text: Int, listener: ClickListener) = apply { positive = text to listener }
        fun confirmButton() = positiveButton(R.string.action_confirm) { _, _ -> }

        fun positive(text: String, listener: ClickListener) = apply {
            builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), result) }
        }

        fun negative(text: String, listener: ClickListener?) = apply {
            builder.setNegativeButton(text) { d, which -> listener?.onClick((d as AlertDialog).getButton(which), result) }
        }

        private lateinit var result: MaterialDialog

        fun build(): MaterialDialog {
            positive?.let { (text, listener) ->
                builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), result) }
            }
            result = MaterialDialog(builder.create())
            return result
        }

        fun create() = build()

        fun show() = build().show()
    }

    class Builder(context: Context) : DialogBuilder(context)
}

/** The same dialog under the name some screens use. */
typealias AppDialog = MaterialDialog

object DialogUtils {
    fun show(context: Context, title: String, message: String) =
        MaterialDialog.DialogBuilder(context).title(title).message(message).build().show()

    /** Tells that [feature] is for PRO members; nothing is sold here. */
    fun showProDialog(context: Context, feature: String, desc: String) =
        show(context, context.getString(R.string.pro_feature_title, feature), desc)
}
