/*
 * Signs in to a Memos server with a token and reports the outcome through LiveData. signIn tries
 * the known user endpoints from the newest API to the oldest. It takes the first one that does not
 * answer 404 and reads the user from its JSON. save then asks for the server version and turns the
 * result into a MemosCfgEvent; verify only produces a status message. MemosVersionApi.get makes
 * the authenticated GET that both use.
 */
package name.sydalia.think

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.entity.Memos
import okhttp3.Request
import java.io.IOException

/** What signing in to a Memos server came to. */
sealed class MemosCfgEvent {
    class Success(val user: Memos.MemosUser, val accountCase: Memos.AccountCase, val serverVersion: String?) : MemosCfgEvent()

    /** Signed in through the old API (0.21): the account is kept as MEMOS_V0. */
    class Migrated(val user: Memos.MemosUser, val serverVersion: String?) : MemosCfgEvent()

    class Failure(val message: String) : MemosCfgEvent()
}

/** Signs in to a Memos server with an access token, trying its newest API first. */
class MemosViewModel : ViewModel() {

    private val events = MutableLiveData<MemosCfgEvent>()
    private val messages = MutableLiveData<String>()

    fun events(): LiveData<MemosCfgEvent> = events

    fun messages(): LiveData<String> = messages

    /** Signs in; the result comes as an event. */
    fun save(address: String, token: String) {
        viewModelScope.launch {
            // Any exception from signing in becomes a Failure carrying its message, including a
            // user JSON that can't be read.
            events.value = try {
                val (user, case) = withContext(Dispatchers.IO) { signIn(address, token) }
                // fetchServerVersion catches its own errors, so an unknown version gives null
                // instead of a failed sign-in.
                val version = MemosVersionApi.instance().fetchServerVersion(Memos.MemosServerConfig(address, token))
                if (case == Memos.AccountCase.MEMOS_V0) MemosCfgEvent.Migrated(user, version)
                else MemosCfgEvent.Success(user, case, version)
            } catch (e: Exception) {
                MemosCfgEvent.Failure("❌ 登录失败: ${e.message}")
            }
        }
    }

    /** Tries to sign in and tells how it went, saving nothing. */
    fun verify(address: String, token: String) {
        viewModelScope.launch {
            messages.value = try {
                val (user, case) = withContext(Dispatchers.IO) { signIn(address, token) }
                "✅ 连接成功: ${user.username} (${case.name})"
            } catch (e: Exception) {
                "❌ 连接失败: ${e.message}"
            }
        }
    }

    private fun signIn(address: String, token: String): Pair<Memos.MemosUser, Memos.AccountCase> {
        for ((path, case) in ENDPOINTS) {
            val json = MemosVersionApi.get(address + path, token) ?: continue
            // The user may be nested under "user" or be the answer itself.
            val user = json.getAsJsonObject("user") ?: json
            // Newer servers name a user "users/<id>".
            val id = user.get("id")?.asLong ?: user.get("name").asString.substringAfterLast('/').toLong()
            return Memos.MemosUser(id, user.get("username")?.asString) to case
        }
        // Reached only when every endpoint answered 404.
        throw IOException("服务器没有可用的登录接口")
    }

    private companion object {
        val ENDPOINTS = listOf(
            "api/v1/auth/me" to Memos.AccountCase.MEMOS_V2,
            "api/v1/auth/sessions/current" to Memos.AccountCase.MEMOS_V1,
            "api/v1/user/me" to Memos.AccountCase.MEMOS_V0
        )
    }
}

/** Asks a Memos server for its version. */
class MemosVersionApi private constructor() {

    suspend fun fetchServerVersion(config: Memos.MemosServerConfig): String? = withContext(Dispatchers.IO) {
        // Network errors, HTTP errors, bad JSON and a missing "version" field all give null.
        runCatching { get(config.address + "api/v1/workspace/profile", config.accessToken)?.get("version")?.asString }.getOrNull()
    }

    companion object {
        private val instance = MemosVersionApi()

        fun instance() = instance

        /** The JSON answer of a GET with the token; null when the server has no such call (404). */
        fun get(url: String, token: String): JsonObject? {
            val request = Request.Builder().url(url).header("Authorization", "Bearer $token").build()
            HttpClients.client.newCall(request).execute().use { response ->
                if (response.code == 404) return null
                if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
                // use closes the response whether the block returns or throws.
                return Gson().fromJson(response.body!!.string(), JsonObject::class.java)
            }
        }
    }
}

object BaseUtils {
    val gson = Gson()

    fun openUrl(context: Context, url: String) = KeyboardUtils.href(context, url)

    /**
     * Uses the view's window token, so the keyboard hides only while the view is attached to a
     * window.
     */
    fun hideKeyboard(view: View) {
        (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(view.windowToken, 0)
    }
}
