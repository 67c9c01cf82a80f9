package name.sydalia.think

import android.app.Activity
import com.google.gson.Gson
import name.sydalia.account.entity.AccountSession

/**
 * Stand-in for the account (sign-in) and PRO membership service (a purchase and licence service, which is not
 * rebuilt here). It starts signed out and not PRO; only a caller's own signIn() gives it a session, which it
 * keeps on this device. It asks no server, nothing can be bought, and PRO comes only from the session it was
 * given.
 */
class ProManager private constructor() {

    val session: AccountSession?
        get() = appPrefs().getString(KEY, null)?.let { Gson().fromJson(it, AccountSession::class.java) }

    val isLoggedIn: Boolean get() = session != null
    val isPro: Boolean
        @JvmName("isProMember") get() = session?.status?.isPro() == true

    fun isPro(): Boolean = isPro
    val nickname: String? get() = session?.nickname

    /** Whether cloud sync is on: for pro members only. */
    fun isSyncEnabled(): Boolean = isPro

    /** Whether the PRO card hides its own button, as the service may ask; the stand-in never does. */
    val shouldShowProPrompt = false

    /** What a tap on the avatar does, as the service may set it; the stand-in sets nothing. */
    val avatarListener: AvatarListener? = null

    fun signIn(session: AccountSession) = appPrefs().edit().putString(KEY, Gson().toJson(session)).apply()

    fun updateNickname(nickname: String) {
        session?.let { signIn(it.copy(nickname = nickname)) }
    }

    fun logout() = appPrefs().edit().remove(KEY).apply()

    /** The service's sign-in screen is not rebuilt: signing in from a screen only asks the user to sign in. */
    fun login(activity: Activity) = ToastUtils.show("请先登录 inBox")

    fun interface AvatarListener {
        fun onAvatarClick(activity: Activity, path: String)
    }

    object ProManagerHolder {
        fun get() = this

        fun isPro() = instance.isPro
    }

    companion object {
        private const val KEY = "account_session"
        @JvmField
        val instance = ProManager()

        fun instance() = instance

        @JvmStatic
        fun getInstance(): ProManager = instance

        fun get(): ProManager = instance

        fun isPro(): Boolean = instance.isPro
    }
}

/** The holder under the name the review rule screen uses. */
typealias ProManagerHolder = ProManager.ProManagerHolder
