/*
 * Two callback interfaces. A list-selection listener routes every result into onItemSelected.
 */
package name.sydalia.think

/** Told a job's result, or each step of its progress; a caller may call onCall, which goes to onResult. */
interface ResultCallback<T> {
    fun onResult(result: T?) {}

    /**
     * Both defaults end in onResult, which does nothing unless overridden.
     */
    fun onCall(result: T?) = onResult(result)
}

/** The entry picked in a list dialog. */
interface OnItemSelectedListener<T> : ResultCallback<T> {
    fun onItemSelected(integer: T?)

    override fun onResult(result: T?) = onItemSelected(result)
}
