/*
 * Holds the data types for a Memos server account and builds the addresses of its resources. Both
 * resource classes hand a path to memosUri, which puts the saved server's address in front and
 * adds the token as a query parameter. The Uri therefore depends on the settings at the moment of
 * the call and is null when no server is saved.
 */
package name.sydalia.think.entity

import android.net.Uri
import name.sydalia.think.StorageSettings
import java.io.Serializable

/** The types of a Memos server account. */
object Memos {

    enum class MemosVisibility { PUBLIC, PROTECTED, PRIVATE }

    /** Which API the account signed in with: V0 (0.21, user/me), V1 (0.25.3+, sessions/current), V2 (0.26+, auth/me). */
    enum class AccountCase { MEMOS_V0, MEMOS_V1, MEMOS_V2 }

    /** A saved Memos server: its address (ending in '/'), the access token and the signed-in account. */
    class MemosServerConfig(val address: String, val accessToken: String) {
        var disableConfig = false
        var accountCase: String? = null
        var userString: String? = null
        var userId: String? = null
        var visibility: MemosVisibility? = null
        var serverVersion: String? = null
    }

    /** The signed-in user, as the server tells it. */
    class MemosUser(val id: Long, val username: String?)
}

/** A resource on a Memos server of the old API, by its id. */
class Resource(val id: Long, val filename: String) : Serializable {
    /**
     * For id 12 and file a.png the path is o/r/12/a.png, placed after the saved address.
     */
    fun uri(token: String): Uri? = memosUri("o/r/$id/$filename", token)
}

/** A resource on a Memos server of the V1 API, by its name ("resources/12"). */
class MemosV1Resource(val name: String, val filename: String) : Serializable {
    /**
     * For name resources/12 and file a.png the path is file/resources/12/a.png.
     */
    fun uri(token: String): Uri? = memosUri("file/$name/$filename", token)
}

/** The address of [path] on the saved Memos server, with the session's token; null when no server is saved. */
private fun memosUri(path: String, token: String): Uri? {
    val address = StorageSettings().getMemosConfig()?.address ?: return null
    // Uri.Builder encodes the token as a query parameter value, and the address and path are
    // joined as plain strings.
    return Uri.parse(address + path).buildUpon().appendQueryParameter("token", token).build()
}

/** The kinds of a resource. */
enum class MimeTypeEnum {
    image, video, attach;

    fun isVideo() = this == video
    fun isAttach() = this == attach
}
