package name.sydalia.think

/** The membership: no purchase can be made here, so the app is never pro. */
class ProManager private constructor() {

    fun isPro(): Boolean = false

    /** Cloud sync of the media library is a pro feature. */
    fun isSyncEnabled(): Boolean = isPro()

    companion object {
        private val instance = ProManager()

        fun getInstance(): ProManager = instance
    }
}
