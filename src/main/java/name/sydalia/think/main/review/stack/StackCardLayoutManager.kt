/*
 * Lays out up to three cards as a fixed, non-scrolling stack that starts at firstPosition. Each
 * deeper card sits lower by offsetPx, is drawn smaller and is more faded. Changing firstPosition
 * requests a new layout. Each layout pass scraps every attached view and adds the cards again from
 * the bottom up, so the front card is added last.
 */
package name.sydalia.think.main.review.stack

import android.content.Context
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Recycler

class StackCardLayoutManager(context: Context) : RecyclerView.LayoutManager() {

    /** 当前展示的第一张卡片位置 */
    var firstPosition: Int = 0
        set(value) {
            // Relayout happens only on a real change, so assigning the same position does nothing.
            if (field != value) {
                field = value
                requestLayout()
            }
        }

    /**
     * 16dp is converted to whole pixels for the screen density; at density 3 this gives 48px.
     */
    val offsetPx = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, OFFSET_DP, context.resources.displayMetrics
    ).toInt()

    val scaleStep = DEFAULT_SCALE_STEP

    override fun generateDefaultLayoutParams(): RecyclerView.LayoutParams =
        RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        )

    override fun canScrollVertically(): Boolean = false
    override fun canScrollHorizontally(): Boolean = false

    override fun onLayoutChildren(recycler: Recycler, state: RecyclerView.State) {
        detachAndScrapAttachedViews(recycler)
        val itemCount = state.itemCount
        // An empty adapter, or a position past the end, leaves the stack with no views.
        if (itemCount == 0 || firstPosition >= itemCount) return

        // With 5 items and firstPosition 3, only 2 cards are shown.
        val maxVisible = minOf(VISIBLE_CARD_COUNT, itemCount - firstPosition)

        // 从底部 (depth=maxVisible-1) 到顶部 (depth=0) 依次布局，确保 depth=0 在最上层
        for (depth in maxVisible - 1 downTo 0) {
            val position = firstPosition + depth
            val view = recycler.getViewForPosition(position)
            addView(view)
            measureChildWithMargins(view, 0, 0)

            val w = getDecoratedMeasuredWidth(view)
            val h = getDecoratedMeasuredHeight(view)
            val top = depth * offsetPx
            layoutDecorated(view, 0, top, w, top + h)

            // 重置效果属性
            view.translationX = 0f
            view.translationY = 0f
            view.rotation = 0f
            // At depth 2, alpha is 0.8 and scale is 0.9.
            view.alpha = 1f - depth * 0.1f
            val s = 1f - depth * scaleStep
            view.scaleX = s
            view.scaleY = s
        }
    }

    /**
     * Returning 0 means no scroll distance is consumed in either direction.
     */
    override fun scrollHorizontallyBy(dx: Int, recycler: Recycler, state: RecyclerView.State): Int = 0
    override fun scrollVerticallyBy(dy: Int, recycler: Recycler, state: RecyclerView.State): Int = 0

    companion object {
        private const val VISIBLE_CARD_COUNT = 3
        private const val OFFSET_DP = 16f
        private const val DEFAULT_SCALE_STEP = 0.05f
    }
}
