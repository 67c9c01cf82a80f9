/*
 * Finds "#tags" and "[[title]]" links in a note's text with two regexes. A null text counts as
 * empty, and repeated matches are listed once.
 */
package name.sydalia.think

object MarkdownUtils {

    /** A tag is "#" and the text up to the next space or "#", e.g. "#work" or "#read/book". */
    val tagPattern = Regex("#([^\\s#]+)")

    /** An inner link to another note is its title in double brackets, e.g. "[[周报]]". */
    val linkPattern = Regex("\\[\\[([^\\[\\]]+)]]")

    /** The tags of a text, with "#", in order of first appearance. */
    fun parseTags(text: String?): List<String> =
        tagPattern.findAll(text ?: "").map { it.value }.distinct().toList()

    /** The titles of the notes a text links to. */
    fun parseLinks(text: String?): List<String> =
        linkPattern.findAll(text ?: "").map { it.groupValues[1] }.distinct().toList()

    fun containsWebLink(text: String) = Regex("https?://\\S+").containsMatchIn(text)

    fun containsInnerLink(text: String) = linkPattern.containsMatchIn(text)
}
