/*
 * Reduces note text to a key so that notes with equal keys group as duplicates.
 */
package name.sydalia.think

/** The fingerprint of a note's content, by which notes count as duplicates. */
object ContentNormalizer {

    /** Texts shorter than this (once normalised) are too short to call duplicates. */
    private const val MIN_LENGTH = 5

    /** The text without any whitespace, in lower case; "" for a text too short to compare. */
    fun normalize(content: String?): String {
        val text = content.orEmpty().replace(Regex("\\s+"), "").lowercase()
        // " Hello World " becomes "helloworld", but "a b c" becomes "abc", only three characters,
        // so it returns "".
        return if (text.length < MIN_LENGTH) "" else text
    }
}
