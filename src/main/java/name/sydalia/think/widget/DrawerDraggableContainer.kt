/*
 * Opens the left drawer of the parent DrawerLayout when a touch moving through this container
 * becomes a rightward horizontal swipe while the ViewPager2 shows its first page. The drawer is
 * taken from the parent on attach and cleared on detach, and the pager comes from setViewPager.
 * Until both are set, touches pass straight through. Either way, every event still reaches the
 * children.
 */
package name.sydalia.think.widget

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.widget.FrameLayout
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager2.widget.ViewPager2
import kotlin.math.abs

class DrawerDraggableContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var drawerLayout: DrawerLayout? = null
    private var viewPager: ViewPager2? = null

    private var downX = 0f
    private var downY = 0f
    /**
     * Set once the drawer has been opened in the current gesture, so later moves skip the swipe
     * test and do not reopen it. It is cleared on down, up and cancel.
     */
    private var isDragging = false
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Only a direct DrawerLayout parent is used; under any other parent the container does
        // nothing.
        if (parent is DrawerLayout) {
            drawerLayout = parent as DrawerLayout
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        drawerLayout = null
    }

    /** The left drawer may be opened only while it is closed, unlocked and the pager shows its first page. */
    private fun canOpenDrawer(dl: DrawerLayout, vp: ViewPager2): Boolean {
        val left = Gravity.LEFT
        if (dl.isDrawerOpen(left)) return false
        if (dl.getDrawerLockMode(left) != DrawerLayout.LOCK_MODE_UNLOCKED) return false
        return vp.currentItem == 0
    }

    fun setViewPager(vp: ViewPager2) {
        viewPager = vp
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        val dl = drawerLayout ?: return super.dispatchTouchEvent(ev)
        val vp = viewPager ?: return super.dispatchTouchEvent(ev)

        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                isDragging = false
            }

            MotionEvent.ACTION_MOVE -> {
                if (!isDragging) {
                    val dx = ev.x - downX
                    val dy = ev.y - downY
                    // A horizontal swipe to the right opens the drawer
                    if (abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                        if (dx > 0 && canOpenDrawer(dl, vp)) {
                            dl.openDrawer(Gravity.LEFT, true)
                            isDragging = true
                        }
                    }
                }
                if (isDragging) {
                    return super.dispatchTouchEvent(ev)
                }
            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                isDragging = false
            }
        }
        // Events are never consumed here.
        return super.dispatchTouchEvent(ev)
    }
}
