/*
 * Holds the account service's view of the signed-in user: email, token, creation time, nickname,
 * PRO status flags and the PRO end time as the service writes it.
 */
package name.sydalia.account.entity

/** The signed-in account as the account service describes it. */
data class AccountSession(
    val email: String? = null,
    val token: String? = null,
    val createdAt: Long = 0,
    val nickname: String? = null,
    val status: Status? = null,
    /** When PRO ends, as the service writes it. */
    val dealLineTime: String? = null
) {
    class Status(private val pro: Boolean = false, private val overTime: Boolean = false) {
        fun isPro() = pro
        fun isOverTime() = overTime
    }
}
