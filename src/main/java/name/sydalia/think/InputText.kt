/*
 * Small shared helpers: draft comparison that ignores leading and trailing whitespace, the tag
 * symbol and its following space, and random UUID strings for ids.
 */
package name.sydalia.think

import java.util.UUID

object DraftComparer {
    fun isSame(a: String, b: String) = a.trim() == b.trim()
}

object AppConstants {
    const val hashTag = "#"

    fun spaceSuffix() = " "

    fun tagSymbol() = hashTag
}

object IdGenerator {
    fun next(): String = UUID.randomUUID().toString()

    fun generate() = next()
}

typealias NoteIdGenerator = IdGenerator
