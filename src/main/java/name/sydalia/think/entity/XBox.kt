/*
 * Wraps a box tag for box screens; name and includeInHome read and write the XTag directly, and
 * setting a null name stores an empty string.
 */
package name.sydalia.think.entity

/**
 * A box: a tag marked isBox, whose notes carry it. The default box (the first one, made when there is none)
 * cannot be hidden from home or deleted.
 */
class XBox(val tag: XTag, val isDefaultBox: Boolean) {

    val boxId: String
        get() = tag.tagId.toString()

    var name: String?
        get() = tag.name
        set(value) {
            tag.name = value.orEmpty()
        }

    var includeInHome: Boolean
        get() = tag.includeInHome
        set(value) {
            tag.includeInHome = value
        }
}
