/*
 * Draws a row of 28 rounded vertical bars, centred in the view, that show microphone input level.
 * Callers feed raw amplitudes through pushAmplitude, which scrolls the stored heights one slot
 * left and appends the newest on the right. setState switches between recording, muted and
 * animating modes. These modes decide whether samples are accepted, which color and alpha the bars
 * use, and whether heights come from the stored history or from a sine wave advanced every frame.
 * Each mutation ends in invalidate, so onDraw repaints from the shared barHeights array and flags.
 */
package name.sydalia.think.main.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sin
import kotlin.math.sqrt

import name.sydalia.think.ColorResolver
import name.sydalia.think.R

class VoiceWaveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }
    private val rect = RectF()

    private val barCount = 28
    private val activeColor = ColorResolver.getColor(context, R.color.main_brand_color)
    private val inactiveColor = ColorResolver.getColor(context, R.color.dividerColorShadow)

    /**
     * Heights are ratios in 0..1 of the drawable bar range and start at the resting shape from
     * defaultHeight.
     */
    private val barHeights = FloatArray(barCount) { defaultHeight(it) }
    private var recording = false
    private var muted = false
    private var animating = false
    private var phase = 0f

    init {
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun setState(isRecording: Boolean, isMuted: Boolean, isAnimating: Boolean) {
        // Bars return to rest only when recording stops without an animation taking over, so the
        // last waveform stays visible while animating.
        val shouldReset = recording && !isRecording && !isAnimating
        recording = isRecording
        muted = isMuted
        animating = isAnimating

        if (shouldReset) {
            resetBars()
        }
        invalidate()
    }

    fun pushAmplitude(amplitude: Int) {
        // Samples count only while recording and neither muted nor animating; otherwise they are
        // dropped, not queued.
        if (!recording || muted || animating) return

        // For example, amplitude 8192 gives 0.25, sqrt 0.5, then 0.5*0.88+0.12 = 0.56; zero gives
        // 0.12 and 32767 gives 1.0, so quiet input still shows a bar.
        val normalized = (amplitude / MAX_AMPLITUDE).coerceIn(0f, 1f)
        val current = sqrt(normalized) * 0.88f + AMPLITUDE_FLOOR
        val next = current.coerceIn(0.08f, 1f)

        // Shifts every height one slot left, discarding the oldest at index 0.
        for (index in 0 until barHeights.lastIndex) {
            barHeights[index] = barHeights[index + 1]
        }
        barHeights[barHeights.lastIndex] = next
        invalidate()
    }

    fun resetBars() {
        for (index in barHeights.indices) {
            barHeights[index] = defaultHeight(index)
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width <= 0 || height <= 0) return

        val contentWidth = (width - paddingLeft - paddingRight).coerceAtLeast(1)
        val gap = dpToPx(5f)
        val minBarWidth = dpToPx(3f)
        // With 300px of content at density 1: (300 - 5*27)/28 ≈ 5.9px per bar; if that falls below
        // 3dp, the row grows wider than the content and the centring below lets it overflow
        // equally on both sides.
        val barWidth = max(minBarWidth, (contentWidth.toFloat() - gap * (barCount - 1)) / barCount)
        val totalWidth = barWidth * barCount + gap * (barCount - 1)
        var left = paddingLeft + (contentWidth - totalWidth) / 2f
        val centerY = height / 2f
        val minHeight = dpToPx(8f)
        val maxHeight = height * 0.76f

        val active = recording || muted || animating
        for (index in 0 until barCount) {
            val heightRatio = barHeight(index)
            // Maps the 0..1 ratio onto 8dp up to 76% of the view height.
            val barHeight = (minHeight + (maxHeight - minHeight) * heightRatio).coerceIn(minHeight, maxHeight)
            val top = centerY - barHeight / 2f
            val bottom = centerY + barHeight / 2f
            rect.set(left, top, left + barWidth, bottom)

            paint.color = if (active) activeColor else inactiveColor
            paint.alpha = barAlpha(index)
            canvas.drawRoundRect(rect, barWidth / 2f, barWidth / 2f, paint)
            left += barWidth + gap
        }

        // Self-sustaining frame loop: each draw advances the phase and schedules the next frame
        // until animating is cleared.
        if (animating) {
            phase += PHASE_STEP
            postInvalidateOnAnimation()
        }
    }

    private fun barHeight(index: Int): Float {
        if (animating) {
            val offset = phase + index * 0.42f
            // Heights swing between 0.2 and 0.78, with neighbours offset by 0.42 rad so the wave
            // appears to travel.
            return 0.2f + abs(sin(offset)) * 0.58f
        }
        return barHeights[index]
    }

    private fun barAlpha(index: Int): Int {
        if (muted) return 150
        if (!recording && !animating) return 120

        // With 28 bars the centre is 13.5: index 0 gets alpha 130, while index 13 gets about 250,
        // so middle bars are brightest.
        val center = (barCount - 1) / 2f
        val distance = abs(index - center) / center
        return (130 + (1f - distance) * 125).toInt().coerceIn(130, 255)
    }

    private fun defaultHeight(index: Int): Float {
        val position = index / barCount.toFloat()
        // Index 0 gives 0.08; index 7 (position 0.25, sin = 1) gives the peak of 0.24.
        return 0.08f + abs(sin(position * PI * 2)).toFloat() * 0.16f
    }

    private fun dpToPx(value: Float): Float = value * resources.displayMetrics.density

    private companion object {
        const val MAX_AMPLITUDE = 32767f
        const val AMPLITUDE_FLOOR = 0.12f
        const val PHASE_STEP = 0.18f
    }
}
