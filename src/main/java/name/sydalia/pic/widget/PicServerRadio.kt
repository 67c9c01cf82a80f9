/*
 * Builds an image-host row in code: a vertical block with the host's name and kind that takes the
 * spare width, then a config label and a menu icon. The setters fill the texts and hand click
 * listeners to the label and the icon.
 */
package name.sydalia.pic.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** A row of the image-host list: the host's name and kind, a config button and a menu button. */
class PicServerRadio(context: Context) : LinearLayout(context) {

    private val title = TextView(context)
    private val desc = TextView(context)
    private val config = TextView(context).apply { text = "配置" }
    private val action = ImageView(context)

    init {
        gravity = Gravity.CENTER_VERTICAL
        isClickable = true
        val texts = LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(desc)
        }
        // Zero width with weight 1 lets the texts take whatever space the label and icon leave,
        // which keeps those two at the row's end.
        addView(texts, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        addView(config)
        addView(action)
    }

    fun setTitle(text: String) {
        title.text = text
    }

    fun setDesc(text: String?) {
        desc.text = text
    }

    fun setActionIcon(icon: Drawable) = action.setImageDrawable(icon)

    fun setConfigVisible(visible: Boolean?) {
        // Null counts as hidden, and GONE also frees the label's space for the texts.
        config.visibility = if (visible == true) View.VISIBLE else View.GONE
    }

    fun setMenuClickListener(listener: (View?) -> Unit) = action.setOnClickListener(listener)

    fun setConfigClickListener(listener: () -> Unit) = config.setOnClickListener { listener() }
}
