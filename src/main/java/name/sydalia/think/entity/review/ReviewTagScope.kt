/*
 * Lists the tag scopes of a review; only Selected makes needTagSelect true, and each has a Chinese
 * title.
 */
package name.sydalia.think.entity.review

/** Which tags a review takes its notes from: all, or the tags picked for it. */
enum class ReviewTagScope(val title: String) {
    All("全部标签"),
    Selected("指定标签");

    fun needTagSelect(): Boolean = this == Selected
}
