/*
 * Renders a compact block footer that summarizes annotations: a count line plus up to two
 * annotation previews separated by a divider. The init block sets padding and inflates the layout
 * before the view fields below are looked up, because Kotlin runs initializers in source order.
 * bind decides visibility from the block, stores the optional formatter and passes each preview to
 * bindAnnotation, which renders either formatted spans or plain text. A click anywhere on the view
 * goes to the listener registered through setOnContentClickListener.
 */
package name.sydalia.think.adapter.card.renderer

import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import name.sydalia.think.AnnotationSettings
import name.sydalia.think.AnnotationSpan
import name.sydalia.think.R
import name.sydalia.think.TextProcessor
import name.sydalia.think.entity.XBlock

class AnnotationTipView @JvmOverloads constructor(
    context: android.content.Context,
    attrs: android.util.AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private var onContentClick: (() -> Unit)? = null
    private var onAnnotationItemClick: ((XBlock) -> Unit)? = null
    /**
     * Kept from the latest bind call so bindAnnotation can use it; passing null to bind switches
     * the previews back to plain text.
     */
    private var annotationTextFormatter: ((String, XBlock) -> AnnotationSpan)? = null

    init {
        orientation = VERTICAL
        setBackgroundResource(R.drawable.bk_round_for_white)
        // Converts 12dp and 8dp to pixels; at density 2.0 this gives 24px horizontally and 16px
        // vertically.
        val horizontalPadding = (12 * resources.displayMetrics.density).toInt()
        val verticalPadding = (8 * resources.displayMetrics.density).toInt()
        setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        )
        inflate(context, R.layout.view_annotation_tip, this)
    }

    /**
     * These lookups must stay below the init block; placed above it, they would run before inflate
     * and hold null.
     */
    private val annotationCountView: TextView? = findViewById<TextView>(R.id.tvAnnotationCount)
    val annotationOneView: TextView? = findViewById<TextView>(R.id.tvAnnotationOne)
    val annotationTwoView: TextView? = findViewById<TextView>(R.id.tvAnnotationTwo)
    private val annotationLine: View? = findViewById(R.id.annotationLine)

    fun bind(
        block: XBlock,
        showTip: Boolean = false,
        annotationTextFormatter: ((String, XBlock) -> AnnotationSpan)? = null
    ) {
        this.annotationTextFormatter = annotationTextFormatter
        // Prefers the size of the loaded notations list and falls back to annotationsCount. For
        // example, with notations null and annotationsCount 5, the count reads 5 while both
        // previews get empty text.
        val annotationSize = block.notations?.size ?: block.annotationsCount ?: 0
        // A true showTip hides the whole view even when annotations exist.
        val shouldShow = annotationSize > 0 && !showTip
        visibility = if (shouldShow) View.VISIBLE else View.GONE
        if (!shouldShow) return

        annotationCountView?.text = "${annotationSize}个批注"

        val hideDetail = AnnotationSettings.isDetailHidden()
        // With 1 annotation only the first preview shows. With 3, both previews and the divider
        // show, but only the first two contents are rendered. Hidden detail leaves just the count.
        val showFirst = annotationSize >= 1 && !hideDetail
        val first = block.notations?.getOrNull(0)?.content.orEmpty()
        bindAnnotation(annotationOneView, showFirst, first, block)

        // 设置分割线的可见性
        annotationLine?.visibility = if (annotationSize >= 2 && !hideDetail) View.VISIBLE else View.GONE

        val showSecond = annotationSize >= 2 && !hideDetail
        val second = block.notations?.getOrNull(1)?.content.orEmpty()
        bindAnnotation(annotationTwoView, showSecond, second, block)

        // Registered again on each bind; it forwards to the content-click listener and ignores the
        // clicked view.
        setOnClickListener { dispatchContentClick(it) }
    }

    fun setOnAnnotationItemClickListener(listener: ((XBlock) -> Unit)?) {
        onAnnotationItemClick = listener
    }

    fun setOnContentClickListener(listener: (() -> Unit)?) {
        onContentClick = listener
    }

    private fun dispatchContentClick(view: View) {
        onContentClick?.invoke()
    }

    private fun bindAnnotation(
        view: TextView?,
        show: Boolean,
        content: String,
        attachedBlock: XBlock
    ) {
        view?.visibility = if (show) View.VISIBLE else View.GONE
        if (!show || view == null) return
        // The formatter's span is rendered by TextProcessor into a spannable buffer; without a
        // formatter the raw content is set.
        if (annotationTextFormatter != null) {
            val span = annotationTextFormatter!!.invoke(content, attachedBlock)
            view.setText(TextProcessor.render(context, view, span), TextView.BufferType.SPANNABLE)
        } else {
            view.text = content
        }
        view.ellipsize = TextUtils.TruncateAt.END
        view.maxLines = 3
    }
}
