package name.sydalia.think.entity.review

/** Which tags a review takes its notes from. */
enum class ReviewTagScope(val title: String) {
    All("全部标签")
}
