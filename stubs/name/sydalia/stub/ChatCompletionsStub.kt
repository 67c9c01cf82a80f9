package name.sydalia.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the AI provider: an OpenAI-style chat-completions service (DeepSeek, Kimi, OpenAI …), which no
 * package serves here. It listens on the loopback address at [url] (point the AI host setting at it) and answers
 * POST /v1/chat/completions from the request: a bearer key and a model are required (else 401 / 400), and the
 * answer is worked out from the last user message: the first sentence of its text after the last "：" (where the
 * app's commands put the note), at most 30 characters.
 */
class ChatCompletionsStub : AutoCloseable {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The request bodies it answered. */
    val requests = CopyOnWriteArrayList<JsonObject>()

    val url: String get() = "http://${server.address.hostString}:${server.address.port}/v1"

    init {
        server.createContext("/v1/chat/completions") { handle(it) }
        server.start()
    }

    private fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.bufferedReader().use { it.readText() }
        val (code, reply) = answer(exchange.requestHeaders.getFirst("Authorization"), body)
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(authorization: String?, body: String): Pair<Int, JsonObject> {
        val key = authorization?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        if (key.isNullOrBlank()) return 401 to error("invalid api key")
        val request = JsonParser.parseString(body).asJsonObject
        val model = request.get("model")?.asString
        if (model.isNullOrEmpty()) return 400 to error("model is required")
        requests += request
        val prompt = request.getAsJsonArray("messages").map { it.asJsonObject }
            .last { it.get("role").asString == "user" }.get("content").asString
        val text = reply(prompt)
        val message = JsonObject().apply {
            addProperty("role", "assistant")
            addProperty("content", text)
        }
        val choice = JsonObject().apply {
            addProperty("index", 0)
            add("message", message)
            addProperty("finish_reason", "stop")
        }
        val usage = JsonObject().apply {
            // Token counts here are character counts of the prompt and reply, unlike the real
            // service, which counts tokens of its tokenizer.
            addProperty("prompt_tokens", prompt.length)
            addProperty("completion_tokens", text.length)
            addProperty("total_tokens", prompt.length + text.length)
        }
        // The real response also carries id and created fields; this one has only object, model,
        // choices and usage.
        return 200 to JsonObject().apply {
            addProperty("object", "chat.completion")
            addProperty("model", model)
            add("choices", JsonArray().apply { add(choice) })
            add("usage", usage)
        }
    }

    private fun error(message: String) = JsonObject().apply {
        add("error", JsonObject().apply { addProperty("message", message) })
    }

    override fun close() = server.stop(0)

    companion object {
        fun reply(prompt: String): String =
            prompt.substringAfterLast('：').trim().split(Regex("[。！？!?\n]")).first().trim().take(30)
    }
}
