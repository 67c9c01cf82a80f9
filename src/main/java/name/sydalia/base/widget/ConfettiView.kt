/*
 * Draws a burst of confetti that falls from just above the top edge. start() runs a linear 0..1
 * animator of 4 seconds, repeated once, and each of its frames calls update(). update() spawns
 * particles, moves and fades them, removes the ones that are finished and invalidates the view so
 * onDraw paints the current list. Detaching the view cancels the animator.
 */
package name.sydalia.base.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

class ConfettiView @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

  // 粒子模型
  data class Particle(
    var x: Float,
    var y: Float,
    var vx: Float, // 水平速度
    var vy: Float, // 垂直速度
    var rotation: Float, // 旋转角度
    var rotationSpeed: Float,
    var color: Int,
    var size: Float,
    var alpha: Float,
    var shape: Shape
  )

  enum class Shape { RECT, CIRCLE }

  // 配置
  private val particles = mutableListOf<Particle>()
  private val paint = Paint().apply { isAntiAlias = true }

  private val colors = intArrayOf(
    Color.parseColor("#FF6B6B"), // 红
    Color.parseColor("#4ECDC4"), // 蓝绿
    Color.parseColor("#FFE66D"), // 黄
    Color.parseColor("#95E1D3"), // 浅绿
    Color.parseColor("#F38181"), // 粉
    Color.parseColor("#AA96DA"), // 紫
    Color.parseColor("#FCBAD3")  // 淡粉
  )

  private var animator: ValueAnimator? = null
  private var running = false

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    animator?.cancel()
  }

  fun start() {
    // A second call while the animation plays is ignored; a later call clears any leftover
    // particles and begins a new burst.
    if (animator?.isRunning == true) return

    particles.clear()
    running = true

    animator = ValueAnimator.ofFloat(0f, 1f).apply {
      duration = 4000 // 单次时长 4秒
      interpolator = LinearInterpolator()
      repeatCount = 1 // 重复 1 次

      addUpdateListener {
        update()
      }
      start()
    }
  }

  private fun createParticle(): Particle {
    val random = kotlin.random.Random.Default

    return Particle(
      // x: 随机宽度
      x = random.nextFloat() * width,
      // y: 顶部开始
      y = -50f,
      vx = (random.nextFloat() - 0.5f) * 4f,
      vy = 2f + random.nextFloat() * 3f,

      rotation = 0f,
      rotationSpeed = (random.nextFloat() - 0.5f) * 10f,

      color = colors.random(random),
      size = 6f + random.nextFloat() * 8f,
      alpha = 1f,
      shape = if (random.nextBoolean()) Shape.RECT else Shape.CIRCLE
    )
  }

  private fun update() {
    // The cap is checked before adding three, so the list can reach 152, e.g. 149 + 3.
    if (running && particles.size < 150) { // 限制最大数量
      repeat(3) {
        particles.add(createParticle())
      }
    }

    // Once spawning turns off, only start() turns it back on.
    if ((animator?.currentPlayTime ?: 0L) > 1500L) { // 播放 1.5 秒后停止生成新粒子
      running = false
    }

    val iterator = particles.iterator()
    while (iterator.hasNext()) {
      val p = iterator.next()
      p.x += p.vx
      p.y += p.vy
      // All motion is counted per animation frame, not per elapsed time.
      p.vy += 0.15f // 重力
      p.rotation += p.rotationSpeed
      // At 0.003 per frame, a particle fades out after about 333 frames unless it falls below the
      // bottom first.
      p.alpha -= 0.003f // 透明度衰减速度

      // 移除条件
      if (p.y > height || p.alpha <= 0) {
        iterator.remove()
      }
    }

    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    particles.forEach { p ->
      paint.color = p.color
      paint.alpha = (p.alpha * 255).toInt().coerceIn(0, 255)

      // Rotation is applied around the particle's centre, and restore keeps it from carrying over
      // to the next particle.
      canvas.save()
      canvas.rotate(p.rotation, p.x, p.y)

      when (p.shape) {
        Shape.RECT -> canvas.drawRect(
          p.x - p.size / 2, p.y - p.size / 2,
          p.x + p.size / 2, p.y + p.size / 2,
          paint
        )

        Shape.CIRCLE -> canvas.drawCircle(p.x, p.y, p.size / 2, paint)
      }
      canvas.restore()
    }
  }
}
