/*
 * Decides per gesture whether a drag goes to the enclosing pager or stays with this list. On down
 * it forbids the parent from intercepting. Each move then compares the vertical-to-horizontal
 * ratio against two thresholds, and either hands control back to the parent or claims the gesture.
 */
package name.sydalia.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs

class RecyclerViewAtViewPager2 : RecyclerView {

    private var downX = 0f
    private var downY = 0f

    var customTouchEvent = true

    /**
     * Minimum travel in pixels along the checked axis before either move branch below acts.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    
    // 垂直/水平滑动判断阈值比例，小于此比例视为水平滑动
    private val minDragRatio = 0.5f
    
    // 定义一个阈值，垂直滑动与水平滑动的比例需要超过这个值才拦截事件
    private val maxDragRatio = 2.0f

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                // 禁用父容器拦截以防提前干预
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = ev.x - downX
                val dy = ev.y - downY
                // This is float division. With dx 0 and dy nonzero the ratio is infinity and
                // counts as vertical; with both 0 it is NaN and matches neither branch. Example:
                // dx 40 and dy 10 give 0.25, which counts as horizontal once 40 exceeds the slop.
                val dragRatio = abs(dy) / abs(dx)
                // 智能判断滑动方向
                if (dragRatio < minDragRatio && abs(dx) > touchSlop) {
                    // 水平滑动：允许ViewPager2拦截
                    parent.requestDisallowInterceptTouchEvent(false)
                    return false
                }
                if (dragRatio > maxDragRatio && abs(dy) > touchSlop) {
                    // 垂直滑动：保持RecyclerView控制
                    parent.requestDisallowInterceptTouchEvent(true)
                    return true
                }
            }
            MotionEvent.ACTION_UP -> {
                parent.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_CANCEL -> {
                parent.requestDisallowInterceptTouchEvent(true)
            }
        }
        // Ratios between 0.5 and 2, and moves within the slop, fall through to the default list
        // logic with the parent still blocked.
        return super.onInterceptTouchEvent(ev)
    }
}
