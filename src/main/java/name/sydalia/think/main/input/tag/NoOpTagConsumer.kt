/*
 * A tag callback that does nothing, usable as a default.
 */
package name.sydalia.think.main.input.tag

import name.sydalia.think.entity.XTag

internal val NoOpTagConsumer: (XTag) -> Unit = {}
