package name.sydalia.think.main.input

import name.sydalia.think.PolishProcessor

/** 创建 PolishProcessor。 */
internal val PolishProcessorFactory: () -> PolishProcessor = {
    PolishProcessor()
}
