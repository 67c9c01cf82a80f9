/*
 * Rewrites notes so all their stand-alone tag lines are gathered into a single line at the top or
 * bottom, and shows the result as a before/after preview. computeDiffs works out the new text for
 * each note and keeps only notes that actually change. DiffAdapter binds those pairs into a
 * two-line platform list row. Nothing here writes to the database; a DiffItem just carries the
 * block with both texts for whoever applies it.
 */
package name.sydalia.think

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import name.sydalia.think.entity.XBlock

/** Where the tag normalising puts a note's tags: one line at the top or at the bottom of its text. */
enum class TagPosition { TOP, BOTTOM }

/** One note's rewrite: its text as the preview read it and the text it gets. */
class DiffItem(val block: XBlock, val originalContent: String, val newContent: String)

/**
 * The notes whose text changes when their tag lines (lines of nothing but "#tags") are gathered into one line at
 * [position]; a tag inside a sentence stays where it is.
 */
fun computeDiffs(blocks: List<XBlock>, position: TagPosition): List<DiffItem> = blocks.mapNotNull { block ->
    val original = block.content ?: return@mapNotNull null
    /**
     * lines() also splits on \r\n, and the result is joined with \n, so a note with Windows line
     * endings yields a diff even when its tags are already in place.
     */
    val lines = original.lines()
    /**
     * A line counts as a tag line when it is not blank and nothing but whitespace remains after
     * removing every tag match. A line such as "read #book today" is body text.
     */
    val isTagLine = { line: String -> line.isNotBlank() && MarkdownUtils.tagPattern.replace(line, "").isBlank() }
    /**
     * Tags keep their order of first appearance across all tag lines, and duplicates collapse to
     * one.
     */
    val tags = lines.filter(isTagLine).flatMap { MarkdownUtils.parseTags(it) }.distinct()
    if (tags.isEmpty()) return@mapNotNull null
    /**
     * Blank lines at the start and end of the body are dropped, but blank lines between paragraphs
     * stay.
     */
    val body = lines.filterNot(isTagLine).dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }.joinToString("\n")
    val tagLine = tags.joinToString(" ")
    /**
     * Example: "#a\nhello\n#b #a" with TOP becomes "#a #b\nhello". A note made only of tag lines
     * becomes just the tag line.
     */
    val updated = when {
        body.isEmpty() -> tagLine
        position == TagPosition.TOP -> "$tagLine\n$body"
        else -> "$body\n$tagLine"
    }
    /**
     * Notes already in the target shape return null and do not appear in the preview.
     */
    if (updated == original) null else DiffItem(block, original, updated)
}

/** The preview rows: each note's text now and after the rewrite. */
class DiffAdapter(private val diffs: List<DiffItem>) : RecyclerView.Adapter<DiffAdapter.Holder>() {

    /**
     * Looks up the two text views of android.R.layout.simple_list_item_2: text1 shows the current
     * text and text2 the rewritten text.
     */
    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val before: TextView = view.findViewById(android.R.id.text1)
        val after: TextView = view.findViewById(android.R.id.text2)
    }

    override fun getItemCount() = diffs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_2, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.before.text = diffs[position].originalContent
        holder.after.text = diffs[position].newContent
    }
}
