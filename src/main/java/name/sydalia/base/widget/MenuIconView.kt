/*
 * Wraps an inflated icon image and a tip badge in one frame, and drives a looping rotation of the
 * icon. startRotation and stopRotation share the single animator field. Start creates it lazily,
 * replaces it when the speed changes, or restarts it. Stop cancels it, drops it and resets the
 * angle. Both swap the icon between its active and default drawables through the same image setter
 * that callers use.
 */
package name.sydalia.base.widget

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import name.sydalia.think.R as BaseR
import name.sydalia.think.Logger
import name.sydalia.think.RotationAnimators

class MenuIconView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private var imageView: ImageView
    private var tipBadge: View
    /**
     * Null until the first startRotation and again after stopRotation; while non-null it is reused
     * or replaced by the next start.
     */
    private var rotateAnimator: ObjectAnimator? = null

    init {
        // The layout is attached to this frame before the lookups below, which find the children
        // inside it.
        LayoutInflater.from(context).inflate(BaseR.layout.view_menu_icon, this, true)
        imageView = findViewById(BaseR.id.imageView)
        tipBadge = findViewById(BaseR.id.tipBadge)
        setBackgroundResource(android.R.color.transparent)
    }

    fun setProminentIcon(prominent: Boolean) {
        if (prominent) {
            setImageResource(BaseR.drawable.ic_menu_active)
        } else {
            setImageResource(BaseR.drawable.ic_menu_default)
        }
    }

    fun setTipBadgeVisible(visible: Boolean) {
        tipBadge.visibility = if (visible) VISIBLE else GONE
    }

    /**
     * 启动旋转动画
     * @param prominent 如果为true，则使用快速动画。如果为false，则使用默认的旋转动画
     */
    fun startRotation(prominent: Boolean = true) {
        // The active icon is set for both speeds; the flag only picks the duration, 600 ms when
        // true and 2000 ms otherwise.
        setProminentIcon(true)
        val duration = if (prominent) 600L else 2000L

        // 首次调用或动画已结束
        if (rotateAnimator == null) {
            rotateAnimator = RotationAnimators.createRotation(imageView, duration)
            rotateAnimator?.start()
            Logger.tag("TabWidgetDebug").log("rotateAnimator?.start() prominent=${prominent}")
        } else {
            // 检查是否需要更新动画速度
            val currentDuration = rotateAnimator?.duration ?: 0L
            // Example: when running at 2000 ms and called with true, 2000 differs from 600, so the
            // old animator is cancelled and a 600 ms one starts; when called again with true while
            // it runs, nothing happens.
            if (currentDuration != duration) {
                // 取消当前动画并创建新动画
                rotateAnimator?.cancel()
                rotateAnimator = RotationAnimators.createRotation(imageView, duration)
                rotateAnimator?.start()
                Logger.tag("TabWidgetDebug").log("rotateAnimator 速度更新: ${currentDuration} -> ${duration}")
            } else if (!rotateAnimator?.isRunning!!) {
                // 如果动画已停止则重启
                rotateAnimator?.start()
                Logger.tag("TabWidgetDebug").log("isRunning not, restart")
            }
        }
    }

    fun stopRotation() {
        rotateAnimator?.cancel()
        // Clearing the field makes the next start build a new animator. The angle is reset because
        // cancel leaves the image at whatever angle it had reached.
        rotateAnimator = null
        imageView.rotation = 0f
        setProminentIcon(false);
    }

    /**
     * 允许外部设置图标
     */
    fun setImageDrawable(drawable: Drawable) {
        imageView.setImageDrawable(drawable)
    }

    fun setImageResource(resId: Int) {
        imageView.setImageResource(resId)
    }
}
