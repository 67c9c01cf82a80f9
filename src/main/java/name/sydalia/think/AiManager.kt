/*
 * Calls an OpenAI-style chat-completions endpoint over HttpURLConnection. reload builds the
 * endpoint from the selected provider and the saved config. chat loads it on first use, posts the
 * optional personal memory and the prompt as JSON, and returns the first choice's message text. On
 * a non-2xx status it throws an IOException carrying the response body.
 */
package name.sydalia.think

import com.google.gson.JsonParser
import name.sydalia.think.ai.entity.XAiConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * The client of the chosen provider's OpenAI-style chat-completions API. Its address, model and key come from
 * the AI settings: the user's own host and model win over the provider's; reload() reads them again.
 */
class AiManager private constructor() {

    private class Endpoint(val url: String, val model: String, val token: String)

    /**
     * Volatile, so a reload on one thread is seen by chat on another.
     */
    @Volatile
    private var endpoint: Endpoint? = null

    fun reload() {
        val store = AppSettings.getStore()
        val types = BoxLimitConfig.aiTypes()
        // An unknown or missing selection falls back to the first provider.
        val type = types.find { it.aiType == store.selectedAiType() } ?: types[0]
        val config = store.aiConfig() ?: XAiConfig()
        val host = config.aiHost?.takeIf { it.isNotBlank() } ?: type.aiHost
        val model = config.aiModule?.takeIf { it.isNotEmpty() } ?: type.aiModels[0]
        // A trailing slash is dropped before the path is added, so a host ending in /v1/ gives
        // /v1/chat/completions. A missing key is sent as an empty token.
        endpoint = Endpoint(host.trimEnd('/') + "/chat/completions", model, config.apiToken.orEmpty())
    }

    /**
     * Sends [prompt], after the personal memory as the system message when there is one, and returns the
     * answer's text. Blocks: call it off the main thread.
     */
    fun chat(prompt: String): String {
        // The endpoint is built on the first call only; later settings changes take effect only
        // after reload.
        val target = endpoint ?: reload().let { endpoint!! }
        val messages = mutableListOf<Map<String, String>>()
        val memory = AppSettings.getStore().personalMemory()
        if (memory.isNotBlank()) messages += mapOf("role" to "system", "content" to memory)
        messages += mapOf("role" to "user", "content" to prompt)
        val body = JsonHelper().toJson(mapOf("model" to target.model, "messages" to messages))
        val conn = URL(target.url).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = TIMEOUT
            conn.readTimeout = TIMEOUT
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            conn.setRequestProperty("Authorization", "Bearer ${target.token}")
            conn.outputStream.use { it.write(body.toByteArray()) }
            // A 2xx status reads the body. Any other status reads the error stream, which may be
            // null and then reads as empty.
            val ok = conn.responseCode in 200..299
            val text = (if (ok) conn.inputStream else conn.errorStream)?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (!ok) throw IOException("AI 请求失败 ${conn.responseCode}: $text")
            val choice = JsonParser.parseString(text).asJsonObject.getAsJsonArray("choices")[0].asJsonObject
            return choice.getAsJsonObject("message").get("content").asString
        } finally {
            // Disconnects whether the call returned or threw.
            conn.disconnect()
        }
    }

    companion object {
        private const val TIMEOUT = 60_000
        private val instance = AiManager()

        fun getInstance(): AiManager = instance
    }
}
