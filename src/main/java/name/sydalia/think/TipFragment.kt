/*
 * Builds an AlertDialog inside a DialogFragment. The Builder writes the title, message, buttons,
 * height ratio and "don't show again" option straight into a new TipFragment, and show adds it
 * under the tag "tip". onCreateDialog reads these values back and onStart sizes the window. Button
 * clicks reach a ClickListener with the pressed button and the fragment, so the listener can read
 * isDontShowAgain.
 */
package name.sydalia.think

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A tip with a title, a message and up to two buttons. */
class TipFragment : DialogFragment() {

    private var title = ""
    private var message = ""
    /**
     * There is one pair per button, so setting a button again replaces its text and listener.
     */
    private var positive: Pair<String, ClickListener>? = null
    private var negative: Pair<String, ClickListener>? = null

    private var heightRatio = 0f
    private var withDontShowAgain = false
    /**
     * Stays null unless dontShowAgain was requested, and is filled when the dialog is created.
     * Until then isDontShowAgain is false.
     */
    private var dontShowAgain: CheckBox? = null

    /** Whether the "don't show again" box the tip offers is ticked. */
    fun isDontShowAgain() = dontShowAgain?.isChecked == true

    /**
     * Listener and OnClickListener extend this and add nothing, so lambdas of either type are
     * accepted wherever a ClickListener is.
     */
    fun interface ClickListener {
        fun onClick(view: View, tipFragment: TipFragment)
    }

    /** The same listener under the older screens' name. */
    fun interface Listener : ClickListener

    /** A tip given a height ratio takes that part of the screen's height. */
    override fun onStart() {
        super.onStart()
        // Zero, the default, keeps the dialog's own size. A ratio of 0.5 on a screen 2000 pixels
        // high gives full width and 1000 pixels of height.
        if (heightRatio > 0) {
            dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.heightPixels * heightRatio).toInt())
        }
    }

    fun interface OnClickListener : ClickListener

    /** A button's listener that confirms what the tip asks. */
    interface ConfirmListener : ClickListener {
        fun onConfirm(view: View, tipFragment: TipFragment)

        /**
         * Routes the click to onConfirm, so implementers write only that method.
         */
        override fun onClick(view: View, tipFragment: TipFragment) = onConfirm(view, tipFragment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
        if (withDontShowAgain) {
            dontShowAgain = CheckBox(requireContext()).apply { setText(R.string.dont_show_again) }
            builder.setView(dontShowAgain)
        }
        positive?.let { (text, listener) ->
            builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), this) }
        }
        negative?.let { (text, listener) ->
            builder.setNegativeButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), this) }
        }
        return builder.create()
    }

    class Builder(private val context: Context) {
        /**
         * Every Builder call writes into this one instance, so one Builder makes one tip.
         */
        private val tip = TipFragment()

        fun title(title: String) = apply { tip.title = title }
        fun setTitle(title: String) = title(title)
        fun message(message: String) = apply { tip.message = message }
        fun setMessage(message: String) = message(message)
        fun content(content: String) = message(content)
        fun hideTitle() = title("")
        fun setCancelable(cancelable: Boolean) = apply { tip.isCancelable = cancelable }
        fun cancelable() = setCancelable(true)
        fun positive(text: String, listener: ClickListener) = apply { tip.positive = text to listener }
        fun setPositiveButton(text: String, listener: ClickListener) = positive(text, listener)
        fun positiveButton(text: String, listener: ClickListener) = positive(text, listener)
        fun setConfirm(text: String, listener: ClickListener) = positive(text, listener)
        /**
         * A Cancel button whose listener does nothing; the dialog's own dismissal closes the tip.
         */
        fun showCancel() = negative(R.string.action_cancel) { _, _ -> }
        fun negative(text: String, listener: ClickListener) = apply { tip.negative = text to listener }
        fun setNegativeButton(text: String, listener: ClickListener) = negative(text, listener)
        fun negative(@StringRes text: Int, listener: ClickListener) = negative(context.getString(text), listener)
        fun setNegativeButton(@StringRes text: Int, listener: ClickListener) = negative(text, listener)
        fun setHeightRatio(ratio: Float) = apply { tip.heightRatio = ratio }
        fun dontShowAgain() = apply { tip.withDontShowAgain = true }

        fun show(activity: FragmentActivity) = tip.show(activity.supportFragmentManager, "tip")
    }
}
