/*
 * Caps the height this RecyclerView measures at maxHeightPx by rewriting the parent's height
 * MeasureSpec before passing it to RecyclerView.onMeasure. The width spec is passed through
 * unchanged.
 */
package name.sydalia.base.widget

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.min

class MaxHeightRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

    /**
     * Height cap in pixels. Zero or a negative value turns capping off, so the view measures like
     * a plain RecyclerView.
     */
    var maxHeightPx = 0

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        if (maxHeightPx > 0) {
            val mode = MeasureSpec.getMode(heightMeasureSpec)
            val size = MeasureSpec.getSize(heightMeasureSpec)
            val maxH = heightMeasureSpec(mode, size)
            super.onMeasure(widthMeasureSpec, maxH)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    private fun heightMeasureSpec(mode: Int, size: Int): Int {
        return when (mode) {
            MeasureSpec.AT_MOST -> {
                // 取父容器允许的高度与最大高度中较小者
                val resMax = min(size, maxHeightPx)
                MeasureSpec.makeMeasureSpec(resMax, MeasureSpec.AT_MOST)
            }

            MeasureSpec.EXACTLY -> {
                // A fixed height within the cap stays exact. A larger fixed height becomes AT_MOST
                // at the cap, so the list can also come out shorter.
                if (size <= maxHeightPx) {
                    MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
                } else {
                    MeasureSpec.makeMeasureSpec(min(size, maxHeightPx), MeasureSpec.AT_MOST)
                }
            }

            else -> {
                // This is the UNSPECIFIED case, where the cap is the only limit on height.
                MeasureSpec.makeMeasureSpec(maxHeightPx, MeasureSpec.AT_MOST)
            }
        }
    }
}
