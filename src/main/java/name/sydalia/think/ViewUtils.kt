/*
 * Small stateless helpers for views: colour and drawable lookup through ContextCompat, dp-to-pixel
 * conversion from the system display density, a tinted trailing icon, visibility, a looping
 * rotation animator and text styling. The type aliases give DimenUtils and ViewUtils further names
 * for the same objects.
 */
package name.sydalia.think

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.util.Linkify
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.PreferenceGroup

/** Lays a settings category out: its rows keep no room for an icon, so their titles line up. */
object PreferenceHelper {
    fun setup(category: PreferenceGroup) {
        category.isIconSpaceReserved = false
        // Only the group's direct children are changed; the rows inside a nested group keep their
        // reserved icon space.
        for (i in 0 until category.preferenceCount) category.getPreference(i).isIconSpaceReserved = false
    }
}

object ColorResolver {
    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun getDrawable(context: Context, @DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(context, id)
}

typealias Dimens = DimenUtils
typealias DimensionUtils = DimenUtils

object DimenUtils {
    /**
     * Uses the system resources, so no context is needed, and the density is the whole device's.
     */
    fun toPxFloat(dp: Float): Float = dp * Resources.getSystem().displayMetrics.density

    /**
     * Rounds to the nearest pixel: at density 2.75, 10 dp is 27.5 px, and adding 0.5 before
     * truncating gives 28.
     */
    fun toPxInt(dp: Float): Int = (toPxFloat(dp) + 0.5f).toInt()

    fun dp(dp: Float): Float = toPxFloat(dp)

    fun dp2px(dp: Float): Float = toPxFloat(dp)
    fun setTextColorRes(view: TextView, @ColorRes color: Int) = view.setTextColor(ColorResolver.getColor(view.context, color))

    /** Puts a tinted icon of [sizeDp] after the text, [paddingDp] away from it. */
    fun setIcon(view: TextView, @DrawableRes icon: Int, sizeDp: Int, paddingDp: Int, @ColorRes tint: Int) {
        // mutate gives this drawable its own state, so the tint does not spread to other uses of
        // the same resource; a missing drawable leaves the view untouched.
        val drawable = ContextCompat.getDrawable(view.context, icon)?.mutate() ?: return
        val size = toPxInt(sizeDp.toFloat())
        // setCompoundDrawables draws at the drawable's own bounds, so they must be set to the
        // square size first.
        drawable.setBounds(0, 0, size, size)
        DrawableCompat.setTint(drawable, ColorResolver.getColor(view.context, tint))
        // Only the end slot is filled; any start, top or bottom drawable is removed.
        view.setCompoundDrawables(null, null, drawable, null)
        view.compoundDrawablePadding = toPxInt(paddingDp.toFloat())
    }
}

object ViewVisibility {
    fun setVisible(view: View, visible: Boolean) {
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}

/**
 * The animator is returned unstarted; the caller starts it and must cancel it, or it repeats
 * forever.
 */
object RotationAnimators {
    /** Turns the view round and round, once in [durationMs], until cancelled. */
    fun createRotation(view: View, durationMs: Long): ObjectAnimator =
        ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f).apply {
            duration = durationMs
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator()
        }
}

object ViewUtils {
    /** Shows the text in the accent colour. */
    fun highlight(view: TextView) = view.setTextColor(ColorResolver.getColor(view.context, R.color.colorAccent))

    /** Makes the web addresses in the text open when tapped. */
    fun linkify(view: TextView) {
        Linkify.addLinks(view, Linkify.WEB_URLS)
    }

    /** Underlines the text, as a link. */
    fun underline(view: TextView) {
        // OR keeps the other paint flags that are already set.
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }
}

typealias TextViewUtils = ViewUtils
