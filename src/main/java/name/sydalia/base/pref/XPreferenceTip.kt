/*
 * A preference row that only shows a line of tip text in its own layout; it is not selectable and
 * stores no value. Each bind fills the tip from summary, else title, else a default string.
 * setCallback must run before the first bind, or onFirstBind is never delivered.
 */
package name.sydalia.base.pref

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import name.sydalia.think.Callback
import name.sydalia.think.R

class XPreferenceTip(context: Context, attrs: AttributeSet?) : Preference(context, attrs) {

  private val TAG = "XPreferenceUI"

  private var callback: Callback? = null
  private var tipView: TextView? = null
  private var tipShown = false

  init {
    layoutResource = R.layout.x_preference_tip
    isSelectable = false
    isPersistent = false
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder?) {
    super.onBindViewHolder(holder)
    tipView = holder?.findViewById(R.id.tv_tip) as TextView?
    tipView?.let {
      it.text = if (!summary.isNullOrBlank()) summary
      else if (!title.isNullOrBlank()) title
      else context.getString(R.string.tip_default)
    }
    // the callback fires only on the first bind
    if (!tipShown) {
      tipShown = true
      callback?.onFirstBind()
    }
  }

  fun setCallback(callback: Callback) {
    this.callback = callback
  }

  fun setTip(tip: String) {
    // Kept in summary so a later rebind shows the same text; before the first bind tipView is null
    // and only summary changes.
    summary = tip
    tipView?.text = tip
  }
}
