package name.sydalia.think.entity.review

/** How a review orders its notes. */
enum class ReviewSort {
    order
}
