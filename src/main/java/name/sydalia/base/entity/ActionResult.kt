package name.sydalia.base.entity

/** The outcome of a job: whether it worked, the message for the user and, when it made something, that (a file's path). */
class ActionResult(var success: Boolean = false, var msg: String = "", var mData: Any? = null)
