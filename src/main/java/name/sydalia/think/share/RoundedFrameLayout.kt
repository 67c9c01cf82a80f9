/*
 * Clips its children to a rounded rectangle that covers its whole bounds. The background is made
 * transparent, and an outline provider built from the current size is installed on every size
 * change. For example, a 300×120 px view gets the outline rect (0, 0, 300, 120) with corners of
 * radius px.
 */
package name.sydalia.think.share

import android.content.Context
import android.graphics.Outline
import android.util.AttributeSet
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import name.sydalia.think.DimensionUtils

class RoundedFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The corners' radius: 8 dp.
     */
    private var radius: Float = DimensionUtils.dp2px(8F)

    init {
        setBackgroundResource(android.R.color.transparent)
        clipToOutline = true
    }

    private fun updateOutline() {
        outlineProvider = object : ViewOutlineProvider() {
            override fun getOutline(view: View, outline: Outline) {
                outline.setRoundRect(0, 0, view.width, view.height, radius)
            }
        }
        clipToOutline = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The outline is rebuilt here so that its rect follows the new width and height.
        updateOutline()
    }
}
