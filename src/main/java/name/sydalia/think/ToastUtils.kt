package name.sydalia.think

import android.widget.Toast
import androidx.annotation.StringRes

object ToastUtils {

    fun show(text: String) {
        Toast.makeText(App.instance(), text, Toast.LENGTH_SHORT).show()
    }

    object ToastUtilsHolder {
        fun show(@StringRes text: Int) = ToastUtils.show(App.instance().getString(text))
    }
}

typealias Toaster = ToastUtils
