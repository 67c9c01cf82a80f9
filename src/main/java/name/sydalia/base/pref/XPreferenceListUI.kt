package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.ListPreference

/** A settings row that picks one value of a list. */
class XPreferenceListUI(context: Context, attrs: AttributeSet?) : ListPreference(context, attrs)
