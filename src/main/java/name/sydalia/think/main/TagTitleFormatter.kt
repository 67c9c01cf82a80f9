/*
 * Gives a tag's title as display text, turning a null title into an empty string.
 */
package name.sydalia.think.main

import name.sydalia.think.entity.XTag

object TagTitleFormatter : (XTag) -> CharSequence {
    override fun invoke(it: XTag): CharSequence {
        return it.title() ?: ""
    }
}
