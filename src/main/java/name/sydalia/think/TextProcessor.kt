/*
 * Turns note text into a styled CharSequence for a TextView. Callers fill a RenderOptions through
 * its lambda setters or build. render rewrites the text line by line, marking highlights and
 * struck check lines as it copies, and finally lays a TagSpan over every #tag in the finished
 * text. The split and join helpers move editor text to and from its stored form.
 */
package name.sydalia.think

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.text.Editable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.ReplacementSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.widget.TextView

/** What to render and how: the text and the sizes of the view it goes into. */
class RenderOptions {
    var content = ""
    var uniqueId = 0L
    var blockViewWidth = 0
    var tagTextSize = 0f
    var imageScaleFactor = 1f
    var parseInnerLink = false
    var tagUiMode = TagMode.round

    /**
     * Each setter runs its lambda at once and keeps the value, so build { content { text } } reads
     * as a block.
     */
    fun content(value: () -> String) { content = value() }
    fun uniqueId(value: () -> Long) { uniqueId = value() }
    fun blockViewWidth(value: () -> Int) { blockViewWidth = value() }
    fun tagTextSize(value: () -> Float) { tagTextSize = value() }
    fun imageScaleFactor(value: () -> Float) { imageScaleFactor = value() }
    fun parseInnerLink(value: () -> Boolean) { parseInnerLink = value() }
    fun tagUiMode(value: () -> TagMode) { tagUiMode = value() }

    companion object {
        fun build(init: RenderOptions.() -> Unit) = RenderOptions().apply(init)
    }
}

/** The text of an annotation, rendered like a note's. */
typealias AnnotationSpan = RenderOptions

/**
 * Renders a note's text in the card style of the settings: ==highlights== in the highlighter colour (bold
 * when set), "- [x]" / "- [ ]" check lines as boxes (done ones struck through when set) and #tags in the
 * tag colour and shape.
 */
object TextProcessor {
    /**
     * Non-greedy, so "==a== b ==c==" gives two highlights, not one running from the first marker
     * to the last.
     */
    private val highlight = Regex("==(.+?)==")
    /**
     * A tag runs from # up to a space or the next #, so "#a#b" gives "#a" and "#b".
     */
    private val tag = Regex("#[^\\s#]+")

    fun render(context: Context, view: TextView, options: RenderOptions): CharSequence {
        val settings = AppSettings.get()
        val out = SpannableStringBuilder()
        options.content.lines().forEachIndexed { index, raw ->
            if (index > 0) out.append('\n')
            // Where this line starts in out; the strike-through begins here.
            val lineStart = out.length
            val done = raw.startsWith("- [x] ")
            // The six-character prefix becomes a two-character box, so "- [x] buy" shows as "☑
            // buy".
            val line = if (done) "☑ " + raw.drop(6) else if (raw.startsWith("- [ ] ")) "☐ " + raw.drop(6) else raw
            var last = 0
            for (match in highlight.findAll(line)) {
                // Text between matches is copied unchanged and the markers are dropped: "a ==b==
                // c" becomes "a b c" with only b highlighted.
                out.append(line, last, match.range.first)
                val start = out.length
                out.append(match.groupValues[1])
                val color = HighlighterColor.valueOf(settings.highlighterColorName()).color
                out.setSpan(BackgroundColorSpan(color), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (settings.isHighWithBold()) {
                    out.setSpan(StyleSpan(Typeface.BOLD), start, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                last = match.range.last + 1
            }
            out.append(line, last, line.length)
            if (done && settings.isCheckedWithLine()) {
                // The strike covers the whole line from lineStart, the box included.
                out.setSpan(StrikethroughSpan(), lineStart, out.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        val tagColor = ColorResolver.getColor(context, settings.tagStyle().tagBkColor)
        // This is 4 dp in pixels: on a screen of density 3.0, 12 px on each side.
        val padding = 4 * view.resources.displayMetrics.density
        // Tags are found in the rendered text after the markers are gone, so a tag inside a
        // highlight also gets its tag shape.
        for (match in tag.findAll(out)) {
            // A new span is made for each match, because setting one span object twice moves it
            // instead of adding a second.
            val span = TagSpan(tagColor, options.tagUiMode, padding)
            out.setSpan(span, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return out
    }

    /** The editor's text as lines, and the stored form of those lines. */
    fun splitLines(text: Editable): List<String> = text.toString().split("\n")

    /**
     * Splitting and joining undo each other: "a\n" splits to ["a", ""] and joins back to "a\n".
     */
    fun joinLines(lines: List<String>): String = lines.joinToString("\n")

    fun extract(text: Editable): List<String> = splitLines(text)

    fun serialize(lines: List<String>): String = joinLines(lines)
}

/** A tag drawn on a filled background, round-ended or square. */
class TagSpan(val color: Int, val mode: TagMode, private val padding: Float) : ReplacementSpan() {

    /**
     * The width is the text plus padding on both sides. fm is left alone, so the line keeps the
     * text's own height.
     */
    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int =
        (paint.measureText(text, start, end) + 2 * padding).toInt()

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val rect = RectF(x, top.toFloat(), x + paint.measureText(text, start, end) + 2 * padding, bottom.toFloat())
        // A radius of half the height gives fully round ends.
        val radius = if (mode == TagMode.round) rect.height() / 2 else 0f
        // The paint is shared with the surrounding text, so its colour is restored before the text
        // is drawn.
        val textColor = paint.color
        paint.color = color
        canvas.drawRoundRect(rect, radius, radius, paint)
        paint.color = textColor
        canvas.drawText(text ?: "", start, end, x + padding, y.toFloat(), paint)
    }
}
