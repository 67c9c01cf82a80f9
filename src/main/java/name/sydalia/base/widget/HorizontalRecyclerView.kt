/*
 * A RecyclerView that asks its parent to stop intercepting touches whenever one move step is more
 * horizontal than vertical. A vertically scrolling parent then leaves horizontal swipes to this
 * list. Each move is compared with the previous event, not with the down point.
 */
package name.sydalia.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.recyclerview.widget.RecyclerView

class HorizontalRecyclerView(
  context: Context,
  attrs: AttributeSet
) : RecyclerView(context, attrs) {

  private var lastX = 0
  private var lastY = 0

  override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
    when (ev.action) {
      MotionEvent.ACTION_DOWN -> {
        lastX = ev.x.toInt()
        lastY = ev.y.toInt()
      }
      MotionEvent.ACTION_MOVE -> {
        val currentX = ev.x.toInt()
        val currentY = ev.y.toInt()

        // 如果是横向滑动，禁止父容器拦截
        if (Math.abs(currentX - lastX) > Math.abs(currentY - lastY)) {
          parent.requestDisallowInterceptTouchEvent(true)
        }

        lastX = currentX
        lastY = currentY
      }
    }
    return super.dispatchTouchEvent(ev)
  }
}
