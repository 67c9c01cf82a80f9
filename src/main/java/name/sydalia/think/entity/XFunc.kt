package name.sydalia.think.entity

/** What a row of the "more functions" list opens. */
enum class FuncType { merge, data, operator, trash }

/** A row of the "more functions" list. */
class XFunc(val title: String, val resIcon: Int?, val desc: String, val type: FuncType)
