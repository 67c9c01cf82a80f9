/*
 * Counts ASCII letter-digit runs first, then each remaining letter or digit: "hello 世界 42" gives 2
 * runs plus 2 characters, which makes 4.
 */
package name.sydalia.think

object WordCounter {

    private val latinWord = Regex("[A-Za-z0-9]+")

    /**
     * Words of a note: each Chinese (or other non-Latin) character counts as one word, a run of
     * Latin letters and digits as one; spaces and punctuation count for nothing.
     */
    fun count(text: String?): Int {
        if (text.isNullOrEmpty()) return 0
        val latinWords = latinWord.findAll(text).count()
        val rest = latinWord.replace(text, "")
        return latinWords + rest.count { Character.isLetterOrDigit(it) }
    }
}
