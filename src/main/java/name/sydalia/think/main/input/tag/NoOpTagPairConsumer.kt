package name.sydalia.think.main.input.tag

import name.sydalia.think.entity.XTag

/** 空实现 */
internal val NoOpTagPairConsumer: (android.view.View, XTag) -> Unit = { _, _ -> }
