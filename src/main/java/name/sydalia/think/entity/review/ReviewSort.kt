/*
 * Has no fields or logic; code that picks an order compares the entries directly.
 */
package name.sydalia.think.entity.review

/** How a review orders its notes: oldest first, or shuffled. */
enum class ReviewSort {
    order,
    random
}
