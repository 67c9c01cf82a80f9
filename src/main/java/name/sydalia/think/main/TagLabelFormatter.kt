/*
 * Maps a tag to its title for display, using an empty string when the title is null.
 */
package name.sydalia.think.main

import name.sydalia.think.entity.XTag

object TagLabelFormatter : (XTag) -> CharSequence {
    override fun invoke(it: XTag): CharSequence {
        return it.title() ?: ""
    }
}
