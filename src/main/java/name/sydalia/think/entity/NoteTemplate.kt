package name.sydalia.think.entity

/** A note template; ids under 1000 are the built-in ones. */
class NoteTemplate(val id: Long = 0, val name: String, val content: String)
