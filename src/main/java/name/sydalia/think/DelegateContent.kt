/*
 * Binds a note card in a RecyclerView. Binding turns the tag and link matches in the content into
 * ClickableSpans that call the operator's listener. A tapped link is resolved to a note through
 * the block repository, in the coroutine scope passed in. When the operator has no listener, no
 * spans are made and taps on the content go to the item view instead.
 */
package name.sydalia.think

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.entity.XBlock

/**
 * Draws a note as a card: its title and its content, in which tags and links to other notes can
 * be tapped. Tapping the rest of the content opens the note.
 */
class DelegateContent(
    private val context: Context,
    private val operator: RecordOperator,
    private val scope: CoroutineScope
) {

    fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder =
        BaseViewHolder(LayoutInflater.from(context).inflate(R.layout.item_note_card, parent, false))

    fun onBindViewHolder(holder: RecyclerView.ViewHolder, block: XBlock) {
        val title = holder.itemView.findViewById<TextView>(R.id.tvTitle)
        val content = holder.itemView.findViewById<TextView>(R.id.tvContent)
        title.text = block.title
        title.visibility = if (block.title.isNullOrBlank()) View.GONE else View.VISIBLE
        // Read once per bind, so the spans and the click handler use the listener present at that
        // moment.
        val listener = operator.listener
        val text = SpannableString(block.content.orEmpty())
        if (listener != null) {
            // Each span covers the whole match, while the listener receives only group 1 of it.
            MarkdownUtils.tagPattern.findAll(text).forEach { tag ->
                text.clickable(tag.range) { listener.openTag(block.blockId, tag.groupValues[1]) }
            }
            MarkdownUtils.linkPattern.findAll(text).forEach { link ->
                text.clickable(link.range) { openLink(listener, link.groupValues[1]) }
            }
        }
        content.text = text
        // ClickableSpans react to taps only with this movement method set.
        content.movementMethod = LinkMovementMethod.getInstance()
        // Without a listener the tap is passed on to the item view's own click.
        content.setOnClickListener { view ->
            listener?.openDetail(block, view, Wrap.DetailPageFrom.search, "") ?: holder.itemView.performClick()
        }
    }

    /** A link names its note by title: the note is looked up when the link is tapped. */
    private fun openLink(listener: RecordActions.OnItemViewClickListener, title: String) {
        // The lookup runs in the scope given to the constructor, so it stops when that scope is
        // cancelled.
        scope.launch {
            val note = App.instance().blockRepository().findByTitle(title)
            if (note != null) listener.openLink(context, note.blockId, title) else ToastUtils.show("笔记不存在")
        }
    }

    /**
     * IntRange is inclusive but setSpan's end is exclusive: a match at 3..7 gives a span from 3 to
     * 8.
     */
    private fun SpannableString.clickable(range: IntRange, onClick: () -> Unit) {
        setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = onClick()
        }, range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
}
