package name.sydalia.think

import android.widget.Toast

object ToastUtils {

    fun show(text: String) {
        Toast.makeText(App.instance(), text, Toast.LENGTH_SHORT).show()
    }
}
