/*
 * Wraps AlertDialog behind fluent builders. DialogBuilder collects the title, message, buttons, an
 * optional check box and a linkify flag into an AlertDialog.Builder. build creates the AlertDialog
 * and the MaterialDialog that every button listener is told. MessageDialog.Builder drives a
 * DialogBuilder and wraps each listener, so that the listener receives the MessageDialog instead.
 * DialogUtils shows plain dialogs and built ones, and skips those of a finishing activity.
 */
package name.sydalia.think

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.util.Linkify
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.annotation.StringRes

/** A dialog with a title, a message, an optional check box and up to three buttons. */
class MaterialDialog(private val dialog: AlertDialog, private val checkBox: CheckBox? = null, private val linkify: Boolean = false) {

    /** Whether the dialog's check box is ticked. */
    val isChecked: Boolean get() = checkBox?.isChecked == true

    /**
     * Same value as isChecked. It is false when the dialog has no check box.
     */
    val checkBoxState: Boolean get() = isChecked

    fun show() {
        dialog.show()
        // Linkify runs after show because the message view exists only once the dialog is shown.
        if (linkify) dialog.findViewById<TextView>(android.R.id.message)?.let { Linkify.addLinks(it, Linkify.WEB_URLS) }
    }

    fun dismiss() = dialog.dismiss()

    /**
     * Told the clicked button and the MaterialDialog, so a listener can read isChecked or dismiss
     * the dialog.
     */
    fun interface ClickListener {
        fun onClick(v: View, dialog: MaterialDialog)
    }

    fun interface OnButtonClickListener : ClickListener

    fun interface OnClickListener : ClickListener

    open class DialogBuilder(private val context: Context) {
        private val builder = AlertDialog.Builder(context)
        /**
         * Held until build instead of being set at once. See build for why that order matters.
         */
        private var positive: Pair<String, ClickListener>? = null
        private var checkBox: CheckBox? = null
        private var linkify = false

        fun title(title: String) = apply { builder.setTitle(title) }
        fun title(@StringRes title: Int) = apply { builder.setTitle(title) }
        fun message(message: String) = apply { builder.setMessage(message) }
        fun withSubtitle(subtitle: String) = message(subtitle)
        fun content(content: String) = message(content)
        fun positiveButton(@StringRes text: Int, listener: ClickListener) = positiveButton(context.getString(text), listener)
        fun positiveButton(text: String, listener: ClickListener) = apply { positive = text to listener }
        fun cancelButton() = withCancel()
        fun withNegative() = withCancel()
        fun negativeButton() = withCancel()
        fun positiveButton(@StringRes text: Int, action: () -> Unit) = positiveButton(text, ClickListener { _, _ -> action() })
        /**
         * The listener is empty, so a click only closes the dialog, as AlertDialog buttons do.
         */
        fun confirmButton() = positiveButton(R.string.action_confirm) { _, _ -> }
        fun okButton() = confirmButton()
        fun positive() = confirmButton()
        fun positiveText(@StringRes text: Int, listener: ClickListener) = positiveButton(text, listener)
        fun positiveText(text: String, listener: ClickListener) = positiveButton(text, listener)
        fun positiveRes(@StringRes text: Int, listener: ClickListener) = positiveButton(text, listener)
        fun negativeButton(text: String, listener: ClickListener) = negative(text, listener)

        /** One button that only closes the dialog. */
        fun singleButton() = confirmButton()
        fun buildSingle() = singleButton().build()

        /** The buttons one under another when their texts are long; the system lays them out so by itself. */
        fun buildStacked() = build()
        fun negativeText(@StringRes text: Int, listener: ClickListener?) = negative(context.getString(text), listener)

        fun positive(text: String, listener: ClickListener) = apply {
            // Registered at once on the AlertDialog.Builder. result is read only at click time,
            // which comes after build has set it.
            builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), result) }
        }

        fun positive(@StringRes text: Int, listener: ClickListener) = positiveButton(text, listener)

        /** Lets Back and a tap outside close the dialog. */
        fun cancelable() = apply { builder.setCancelable(true) }
        fun cancelable(cancelable: Boolean) = apply { builder.setCancelable(cancelable) }

        fun negative(text: String, listener: ClickListener?) = apply {
            // A null listener leaves a button that only closes the dialog.
            builder.setNegativeButton(text) { d, which -> listener?.onClick((d as AlertDialog).getButton(which), result) }
        }

        fun neutral(text: String, listener: ClickListener) = apply {
            builder.setNeutralButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), result) }
        }

        /** A cancel button that only closes the dialog. */
        fun withCancel() = negative(context.getString(R.string.action_cancel), null)
        fun negativeCancel() = withCancel()

        fun checkBox(text: String, checked: Boolean) = apply {
            checkBox = CheckBox(context).apply {
                this.text = text
                isChecked = checked
            }
            // The check box is the dialog's whole custom view, so a second call replaces the first
            // box.
            builder.setView(checkBox)
        }

        fun checkBoxPrompt(prompt: String, checked: Boolean) = checkBox(prompt, checked)

        /** Makes the web addresses in the message clickable. */
        fun linkify() = apply { linkify = true }

        /**
         * Set by build. Button lambdas read it when clicked, so they can reach the dialog that was
         * still being created when they were registered.
         */
        private lateinit var result: MaterialDialog

        fun build(): MaterialDialog {
            // Applied last, so a button stored by positiveButton replaces one set earlier by
            // positive. AlertDialog keeps only one positive button.
            positive?.let { (text, listener) ->
                builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), result) }
            }
            // Each build makes a new AlertDialog, and result then points to the newest.
            result = MaterialDialog(builder.create(), checkBox, linkify)
            return result
        }

        fun create() = build()

        fun show() = build().show()
    }

    class Builder(context: Context) : DialogBuilder(context)
}

/** The same dialog under the builder calls of the older screens; their listeners are told the MessageDialog. */
class MessageDialog private constructor(private val dialog: MaterialDialog) {

    fun isChecked() = dialog.isChecked

    fun interface Listener {
        fun onClick(view: View, dialog: MessageDialog)
    }

    fun interface OnClickListener : Listener

    class Builder(context: Context) {
        private val builder = MaterialDialog.DialogBuilder(context)
        /**
         * Set in show before the dialog appears, so the wrapped listeners always find it.
         */
        private lateinit var result: MessageDialog

        /**
         * Turns a MessageDialog listener into a MaterialDialog one that passes this builder's
         * result.
         */
        private fun tell(listener: Listener) = MaterialDialog.ClickListener { v, _ -> listener.onClick(v, result) }

        fun setTitle(title: String) = apply { builder.title(title) }
        fun title(title: String) = setTitle(title)
        fun setMessage(message: String) = apply { builder.message(message) }
        fun content(content: String) = setMessage(content)
        /** The dialog closes on Back or a tap outside, as it does by default. */
        fun cancelable() = this
        fun positiveButton(text: String, listener: Listener) = apply { builder.positive(text, tell(listener)) }
        fun setCheckBox(text: String, checked: Boolean) = apply { builder.checkBox(text, checked) }
        fun setNeutralButton(text: String, listener: Listener) = apply { builder.neutral(text, tell(listener)) }
        fun setPositiveButton(@StringRes text: Int, listener: Listener) = apply { builder.positive(text, tell(listener)) }

        /** Only the buttons that were set are shown: no cancel button is added. */
        fun singleButtonMode() = this
        fun addCancelButton() = apply { builder.withCancel() }

        fun show() {
            // Each show builds a new dialog through the inner builder.
            result = MessageDialog(builder.build())
            result.dialog.show()
        }
    }
}

/** The same dialog under the name some screens use. */
typealias AppDialog = MaterialDialog

object DialogUtils {
    fun show(context: Context, title: String, message: String) =
        MaterialDialog.DialogBuilder(context).title(title).message(message).build().show()

    /** Shows a dialog the screen built, unless the screen is closing. */
    fun showDialog(context: Context?, dialog: Dialog?) {
        // A null or non-activity context still shows the dialog. A null dialog shows nothing.
        if ((context as? Activity)?.isFinishing != true) dialog?.show()
    }

    fun show(context: Context?, dialog: Dialog?) = showDialog(context, dialog)

    /** Tells that [feature] is for PRO members; nothing is sold here. */
    fun showProDialog(context: Context, feature: String, desc: String) =
        show(context, context.getString(R.string.pro_feature_title, feature), desc)

    fun showProRequired(context: Context, feature: String, desc: String) = showProDialog(context, feature, desc)

    fun showUpgradeDialog(context: Context, feature: String, desc: String) = showProDialog(context, feature, desc)
}

typealias BottomSheetHelper = DialogUtils
