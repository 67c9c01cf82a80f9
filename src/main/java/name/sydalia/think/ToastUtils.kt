/*
 * Shows short toasts through the application instance, so callers need no activity. Every alias,
 * the nested holder and the type aliases lead to show(String).
 */
package name.sydalia.think

import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtils {

    fun show(text: String) {
        // Toast needs a thread with a Looper, normally the main thread.
        Toast.makeText(App.instance(), text, Toast.LENGTH_SHORT).show()
    }

    fun show(@StringRes text: Int) = show(App.instance().getString(text))

    fun showToast(text: String) = show(text)

    fun showText(text: String) = show(text)

    fun toast(text: String) = show(text)

    fun toastShort(text: String) = show(text)

    fun toastRes(@StringRes text: Int) = show(text)

    val holder = ToastUtilsHolder

    fun showRes(@StringRes text: Int) = show(text)

    object ToastUtilsHolder {
        fun show(@StringRes text: Int) = ToastUtils.show(text)

        fun show(text: String) = ToastUtils.show(text)
    }
}

typealias Toaster = ToastUtils
typealias ToastUtil = ToastUtils
typealias ToastHelper = ToastUtils
typealias MessageUtils = ToastUtils
