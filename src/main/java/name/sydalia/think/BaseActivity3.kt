package name.sydalia.think

/** The base screen under the name some screens use. */
typealias BaseActivity3 = BaseActivity2
