package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

/** A titled group of settings rows. */
class XCategoryUI(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs)
