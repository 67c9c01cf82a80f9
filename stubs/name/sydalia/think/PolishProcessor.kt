package name.sydalia.think

/**
 * Stand-in for the AI polishing of a note's text (an AI service this build cannot reach). It does
 * the plain part of that work itself: trims each line, joins runs of spaces and drops blank lines.
 */
class PolishProcessor {

    fun polish(text: String): String =
        text.lines().map { it.trim().replace(Regex(" {2,}"), " ") }.filter { it.isNotEmpty() }.joinToString("\n")
}
