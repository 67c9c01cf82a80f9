/*
 * Span helpers: an image span drawn vertically centred in its line, a setSpan wrapper that logs
 * each span, and a Context shortcut that opens a link.
 */
package name.sydalia.think

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.text.Spannable
import android.text.style.ImageSpan

/** An image span centred on the line of text it sits in. */
class CenterImageSpan(drawable: Drawable) : ImageSpan(drawable) {

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        canvas.save()
        // The image's top is placed at half of (top + bottom − image height). With top 0, bottom
        // 40 and an image 20 pixels tall, it is drawn from 10 down to 30.
        canvas.translate(x, (top + bottom - drawable.bounds.height()) / 2f)
        drawable.draw(canvas)
        canvas.restore()
    }
}

object SpanUtils {
    /** Sets [span] on [start, end) of [text]; [desc] names it in the log. */
    fun span(text: Spannable, span: Any, start: Int, end: Int, flags: Int, desc: String) {
        text.setSpan(span, start, end, flags)
        Logger.tag("Span").log(desc)
    }
}

/** Opens [url] in the browser. */
fun Context.openLink(url: String) = KeyboardUtils.href(this, url)
