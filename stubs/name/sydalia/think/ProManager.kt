package name.sydalia.think

/**
 * Stand-in for the PRO membership (a purchase and licence service, which is not rebuilt here):
 * nothing can be bought, so it always answers not-pro.
 */
class ProManager private constructor() {

    fun isPro(): Boolean = false

    /** Whether cloud sync is on: for pro members only. */
    fun isSyncEnabled(): Boolean = isPro()

    companion object {
        private val instance = ProManager()

        fun getInstance(): ProManager = instance
    }
}
