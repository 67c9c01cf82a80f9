package name.sydalia.think

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID

/**
 * Stand-in for a Memos server (the self-hosted notes server the app can store notes in; no package serves
 * one). It listens on 127.0.0.1 and answers the calls the app makes: who is signed in with a token
 * (api/v1/auth/me, api/v1/auth/sessions/current, api/v1/user/me), the server's version
 * (api/v1/workspace/profile) and resources by their file address (file/resources/<id>/<name>, o/r/<id>/<name>,
 * opened with the token). Users (POST api/v1/users) and resources (POST api/v1/resources) are kept in
 * memory as they were given.
 */
class MemosServer(@Volatile var version: String = "0.26.1") {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Users and resources live only in this object's memory and are gone once it stops, unlike a
     * real Memos server, which keeps them in its database.
     */
    private val users = mutableMapOf<String, JsonObject>()
    private val resources = mutableListOf<Pair<String, ByteArray>>()
    private val gson = Gson()

    /** The server's address, ending in '/'. */
    val address: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun stop() = server.stop(0)

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?: exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("token=") }?.removePrefix("token=")
        val user = users[token]
        val post = exchange.requestMethod == "POST"
        val body = if (post) gson.fromJson(exchange.requestBody.reader().readText(), JsonObject::class.java) else null
        when {
            post && path == "/api/v1/users" -> {
                val id = users.size + 1
                val created = JsonObject().apply {
                    addProperty("name", "users/$id")
                    addProperty("username", body!!.get("username").asString)
                }
                val newToken = UUID.randomUUID().toString()
                users[newToken] = created
                reply(exchange, 200, created.deepCopy().apply { addProperty("accessToken", newToken) })
            }
            // Reports whatever the version field holds, which can be changed while the server
            // runs, while a real server reports its own build.
            path == "/api/v1/workspace/profile" -> reply(exchange, 200, JsonObject().apply { addProperty("version", version) })
            user == null -> reply(exchange, 401, JsonObject().apply { addProperty("message", "unauthenticated") })
            path == "/api/v1/auth/me" -> reply(exchange, 200, user)
            path == "/api/v1/auth/sessions/current" -> reply(exchange, 200, JsonObject().apply { add("user", user) })
            path == "/api/v1/user/me" -> reply(exchange, 200, JsonObject().apply {
                addProperty("id", user.get("name").asString.substringAfter('/').toLong())
                add("username", user.get("username"))
            })
            post && path == "/api/v1/resources" -> {
                val filename = body!!.get("filename").asString
                val content = Base64.getDecoder().decode(body.get("content").asString)
                resources += filename to content
                reply(exchange, 200, JsonObject().apply {
                    addProperty("name", "resources/${resources.size}")
                    addProperty("filename", filename)
                    addProperty("size", content.size)
                })
            }
            else -> {
                val match = Regex("/(?:file/resources|o/r)/(\\d+)/(.+)").matchEntire(path)
                val resource = match?.let { resources.getOrNull(it.groupValues[1].toInt() - 1) }
                if (resource == null || resource.first != match.groupValues[2]) {
                    reply(exchange, 404, JsonObject().apply { addProperty("message", "not found") })
                } else {
                    exchange.sendResponseHeaders(200, resource.second.size.toLong())
                    exchange.responseBody.write(resource.second)
                }
            }
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
