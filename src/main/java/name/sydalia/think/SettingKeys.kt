/*
 * Names a settings key and brings the switch rows of a settings group back in line with their
 * stored values.
 */
package name.sydalia.think

import androidx.preference.PreferenceCategory
import androidx.preference.TwoStatePreference

/** Keys of settings rows that code refers to. */
class SettingKeys {
    companion object {
        val highlighterColorKey = "keyHighlighterColor"
    }
}

/** Shows the stored values again in the switch rows of a settings group. */
object CategoryRefresher {
    fun refresh(category: PreferenceCategory) {
        for (i in 0 until category.preferenceCount) {
            // Rows that are not switches are skipped.
            val row = category.getPreference(i) as? TwoStatePreference ?: continue
            // A row with no preferences store or no stored value keeps its current state.
            row.isChecked = row.sharedPreferences?.getBoolean(row.key, row.isChecked) ?: row.isChecked
        }
    }
}
