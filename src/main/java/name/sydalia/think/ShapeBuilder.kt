/*
 * A fluent builder around one GradientDrawable. Each setter returns the builder, and build returns
 * that same drawable.
 */
package name.sydalia.think

import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/** Builds a rounded, solid background. */
class ShapeBuilder {

    private val shape = GradientDrawable()

    fun cornerRadius(radius: Float) = apply { shape.cornerRadius = radius }

    /**
     * The colour resource is resolved against the application context.
     */
    fun solidColor(@ColorRes color: Int) = apply { shape.setColor(ContextCompat.getColor(App.instance(), color)) }

    fun build(): Drawable = shape
}
