package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference

/** A plain settings row (title and summary) that the screens click. */
class XPreferenceUI(context: Context, attrs: AttributeSet?) : Preference(context, attrs)
