package name.sydalia.think

/** The membership: no purchase can be made here, so the app is never pro. */
class ProManager private constructor() {

    fun isPro(): Boolean = false

    /** Whether cloud sync is on: for pro members only. */
    fun isSyncEnabled(): Boolean = isPro()

    companion object {
        private val instance = ProManager()

        fun getInstance(): ProManager = instance
    }
}
