package name.sydalia.think

import java.util.UUID

object DraftComparer {
    fun isSame(a: String, b: String) = a.trim() == b.trim()
}

object AppConstants2 {
    fun spaceSuffix() = " "

    fun tagSymbol() = AppConstants.hashTag
}

object AppConstants {
    const val hashTag = "#"
}

object IdGenerator {
    fun next(): String = UUID.randomUUID().toString()

    fun generate() = next()
}

typealias NoteIdGenerator = IdGenerator
