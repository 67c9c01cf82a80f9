package name.sydalia.think

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

/** A tip with a title, a message and up to two buttons. */
class TipFragment : DialogFragment() {

    private var title = ""
    private var message = ""
    private var positive: Pair<String, ClickListener>? = null
    private var negative: Pair<String, ClickListener>? = null

    fun interface ClickListener {
        fun onClick(view: View, tipFragment: TipFragment)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
        positive?.let { (text, listener) ->
            builder.setPositiveButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), this) }
        }
        negative?.let { (text, listener) ->
            builder.setNegativeButton(text) { d, which -> listener.onClick((d as AlertDialog).getButton(which), this) }
        }
        return builder.create()
    }

    @Suppress("UNUSED_PARAMETER")
    class Builder(context: Context) {
        private val tip = TipFragment()

        fun title(title: String) = apply { tip.title = title }
        fun setTitle(title: String) = title(title)
        fun message(message: String) = apply { tip.message = message }
        fun setMessage(message: String) = message(message)
        fun setCancelable(cancelable: Boolean) = apply { tip.isCancelable = cancelable }
        fun positive(text: String, listener: ClickListener) = apply { tip.positive = text to listener }
        fun setPositiveButton(text: String, listener: ClickListener) = positive(text, listener)
        fun negative(text: String, listener: ClickListener) = apply { tip.negative = text to listener }
        fun setNegativeButton(text: String, listener: ClickListener) = negative(text, listener)

        fun show(activity: FragmentActivity) = tip.show(activity.supportFragmentManager, "tip")
    }
}
