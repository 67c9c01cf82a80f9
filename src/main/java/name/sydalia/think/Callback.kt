package name.sydalia.think

/** Told when a settings row is first shown. */
interface Callback {
    fun onFirstBind() {}
}
