/*
 * Gathers the account state the screens read. A view model mirrors the session, nickname and
 * avatar as LiveData, and small stores read values kept in appPrefs: the avatar path, the server
 * config JSON, voice seconds, AI token numbers and the last Memos address. SessionTracker pairs
 * the recorded Memos address with the stored Memos config to pick the token, and BoxLimitConfig
 * derives its limits from PRO status.
 */
package name.sydalia.think

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import name.sydalia.account.entity.AccountSession
import name.sydalia.account.entity.AppServerConfig
import name.sydalia.think.ai.entity.AiProvider
import name.sydalia.think.ai.entity.IAiType

/** The account screen's data: the session of the account service, and the changes made on the screen. */
class AccountInfoViewModel : ViewModel() {
    val session = MutableLiveData<AccountSession?>()
    val nickname = MutableLiveData<String?>()

    /** Only set by a change of the avatar, not by loading the screen. */
    val avatar = MutableLiveData<String?>()

    fun refresh() {
        // LiveData.value is set directly, so these methods must be called on the main thread.
        session.value = ProManager.instance().session
    }

    fun updateAvatar(path: String) {
        // The path is saved before the LiveData changes, so an observer that reads ConfigHolder
        // already sees the new path.
        ConfigHolder().setAvatarPath(path)
        avatar.value = path
    }

    fun updateNickname(name: String) {
        ProManager.instance().updateNickname(name)
        nickname.value = name
    }

    fun logout() {
        ProManager.instance().logout()
        session.value = null
    }
}

/** Settings the app keeps for the account: the avatar's path and the server config. */
class ConfigHolder {
    /**
     * A missing key reads as an empty string rather than null.
     */
    fun avatarPath(): String = appPrefs().getString(KEY_AVATAR, null).orEmpty()
    fun setAvatarPath(path: String) = appPrefs().edit().putString(KEY_AVATAR, path).apply()
    fun clearAvatarPath() = appPrefs().edit().remove(KEY_AVATAR).apply()

    /** The config the app fetched from the server, kept as its JSON. */
    fun getServerConfig(): AppServerConfig? =
        appPrefs().getString(KEY_SERVER_CONFIG, null)?.let { Gson().fromJson(it, AppServerConfig::class.java) }

    private companion object {
        const val KEY_AVATAR = "avatar_path"
        const val KEY_SERVER_CONFIG = "server_config"
    }
}

/** The account's voice transcription time, in seconds, as the account service reports it. */
class AccountStore {
    fun voiceQuota(context: Context): VoiceQuota {
        val prefs = appPrefs()
        val tier = if (ProManager.instance().isPro) "pro" else "free"
        return VoiceQuota(context, tier, prefs.getLong("voice_quota_total_seconds", 0), prefs.getLong("voice_quota_used_seconds", 0))
    }

    class VoiceQuota(context: Context, val tier: String, val totalSeconds: Long, usedSeconds: Long) {
        /**
         * Clamped at zero: a total of 600 and a used time of 750 give 0 remaining, not -150.
         */
        val remainingSeconds = (totalSeconds - usedSeconds).coerceAtLeast(0)
        val enabled = totalSeconds > 0
        /** Whole minutes left. */
        val remainingCount = (remainingSeconds / 60).toInt()
        val remainingText = context.getString(R.string.minutes, remainingSeconds / 60)
        val totalText = context.getString(R.string.minutes, totalSeconds / 60)
        val usedText = context.getString(R.string.minutes, usedSeconds / 60)
        /**
         * Integer percent of used time over total: 150 of 600 gives 25%. A zero total skips the
         * division and shows 0%.
         */
        val percentText = if (enabled) "${usedSeconds * 100 / totalSeconds}%" else "0%"
    }
}

/** The account's AI token allowance. */
class TokenQuotaStore {
    fun limit(): Long = appPrefs().getLong("ai_token_limit", 0)
}

/** The AI tokens the app has used. */
class TokenUsageStore {
    fun usedTokens(): Long = appPrefs().getLong("ai_used_tokens", 0)
}

/** The account's API token, and the Memos server the app signed in to last, whose token opens its resources. */
object SessionTracker {
    private const val KEY = "keyMemosSession"

    fun record(address: String) = appPrefs().edit().putString(KEY, address).apply()

    /**
     * Returns the stored Memos token only when that config's address equals the one last recorded,
     * and null otherwise.
     */
    fun token(): String? = StorageSettings().getMemosConfig()?.takeIf { it.address == appPrefs().getString(KEY, null) }?.accessToken

    /** The API token with all but its first and last four characters hidden. */
    fun mask(token: String?): CharSequence =
        if (token == null || token.length <= 8) "****" else token.take(4) + "****" + token.takeLast(4)
}

/** Whether this build limits the account's box features; it does not. */
object BoxLimitConfig {
    fun isLimited() = false

    /** How many boxes besides the default one the account may have: PRO members have no limit. */
    fun maxCount(): Int = if (ProManager.instance().isPro) Int.MAX_VALUE else 7

    /** The AI service providers on offer. */
    fun aiTypes(): List<IAiType> = AiProvider.values().toList()
}
