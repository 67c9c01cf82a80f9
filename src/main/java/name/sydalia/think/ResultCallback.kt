package name.sydalia.think

/** Told a job's result, or each step of its progress. */
interface ResultCallback<T> {
    fun onResult(result: T?)
}
