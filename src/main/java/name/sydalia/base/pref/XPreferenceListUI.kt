/*
 * Skips the list dialog when the row has an intent, so only the base Preference click handling
 * runs, and that handling starts the intent.
 */
package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/** A settings row that picks one value of a list; a row that names a screen (an intent) opens it to pick instead. */
class XPreferenceListUI(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs) {
    override fun onClick() {
        if (intent == null) super.onClick()
    }
}
