package name.sydalia.upload

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import name.sydalia.think.appPrefs
import name.sydalia.upload.config.AbsConfig

/**
 * Stand-in for the image hosts (GitHub, Gitee, Coding, OSS, COS, Qiniu, Upyun), whose upload APIs are not rebuilt
 * here. A host is a server that keeps each file PUT to it under its path and gives it back on GET: [check] puts a
 * small file of a config there and reads it back. The host's address is the setting [ADDRESS_KEY]; [Server] is
 * such a host on 127.0.0.1.
 */
object ImageHost {
    const val ADDRESS_KEY = "keyImageHostAddress"

    /** Null when the host kept the file and gave it back unchanged, else what went wrong. */
    fun check(config: AbsConfig<*>): String? {
        val address = appPrefs().getString(ADDRESS_KEY, null) ?: return "未设置图床地址"
        val url = URL("$address/${config.picServer().name}/${config.repoName}/${config.serverLocalKey}.txt")
        val body = "${config.serverName} ${System.currentTimeMillis()}"
        return try {
            val put = url.openConnection() as HttpURLConnection
            put.requestMethod = "PUT"
            put.doOutput = true
            put.outputStream.use { it.write(body.toByteArray()) }
            if (put.responseCode !in 200..299) return "HTTP ${put.responseCode}"
            if (url.openStream().use { it.readBytes().decodeToString() } == body) null else "内容不一致"
        } catch (e: IOException) {
            e.toString()
        }
    }

    class Server : Closeable {
        private val files = ConcurrentHashMap<String, ByteArray>()
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

        init {
            http.createContext("/") { exchange ->
                val path = exchange.requestURI.path
                if (exchange.requestMethod == "PUT") files[path] = exchange.requestBody.readBytes()
                val file = if (exchange.requestMethod == "GET") files[path] else null
                val code = if (exchange.requestMethod == "PUT") 201 else if (file != null) 200 else 404
                exchange.sendResponseHeaders(code, file?.size?.toLong() ?: -1)
                exchange.responseBody.use { out -> file?.let { out.write(it) } }
            }
            http.start()
        }

        val address: String get() = "http://127.0.0.1:${http.address.port}"

        override fun close() = http.stop(0)
    }
}
