/*
 * Talks to a WebDAV server over OkHttp. listFiles sends a PROPFIND and parses the XML reply,
 * upload creates the folders with MKCOL before a PUT, and download streams a GET into a file.
 * Every request goes through call, which adds Basic authentication, and through check, which turns
 * a non-2xx reply into an IOException. All three run on the IO dispatcher. Built without a config,
 * it reads the saved one, and checkNotNull throws when none is saved.
 */
package name.sydalia.think

import android.net.Uri
import android.util.Xml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.base.entity.WebDavCfg
import okhttp3.Credentials
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.xmlpull.v1.XmlPullParser
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/** The notes' cloud on a WebDAV server: the folder at the config's address, with its user and password. */
class WebDavCloudService(private val cfg: WebDavCfg = checkNotNull(CloudConfig().webDavConfig())) : CloudService {

    private val root = cfg.address.trimEnd('/') + "/"

    /** The files directly in the folder [prefix]; none when the folder does not exist yet. */
    override suspend fun listFiles(prefix: String): List<RemoteFile> = withContext(Dispatchers.IO) {
        val body = "<?xml version=\"1.0\"?><propfind xmlns=\"DAV:\"><allprop/></propfind>"
        // Depth 1 asks for the folder and its direct children only, not for deeper levels.
        call("PROPFIND", prefix, body.toRequestBody(), "Depth" to "1").use { response ->
            if (response.code == 404) return@withContext emptyList()
            check(response, "PROPFIND")
            parse(response.body!!.string())
        }
    }

    override suspend fun upload(path: String, file: File): String = withContext(Dispatchers.IO) {
        // The root folder first, then each folder on the way; 405: the folder is there already.
        val folders = path.split('/').dropLast(1)
        // For "a/b/c.md" the loop creates "", "a/" and "a/b/" in that order, then PUTs the file;
        // the stored path is returned.
        for (i in 0..folders.size) {
            call("MKCOL", folders.take(i).joinToString("") { "$it/" }).use { if (it.code != 405) check(it, "MKCOL") }
        }
        call("PUT", path, file.asRequestBody()).use { check(it, "PUT") }
        path
    }

    override suspend fun download(path: String, file: File) = withContext(Dispatchers.IO) {
        call("GET", path).use { response ->
            check(response, "GET")
            file.outputStream().use { response.body!!.byteStream().copyTo(it) }
        }
        // Without this line the block's value would be the copy's byte count; Unit keeps the
        // result type Unit.
        Unit
    }

    private fun call(method: String, path: String, body: okhttp3.RequestBody? = null, header: Pair<String, String>? = null): Response {
        val request = Request.Builder().url(root + path).method(method, body)
            .header("Authorization", Credentials.basic(cfg.account, cfg.password))
        header?.let { request.header(it.first, it.second) }
        return HttpClients.client.newCall(request.build()).execute()
    }

    private fun check(response: Response, what: String) {
        if (!response.isSuccessful) throw IOException("WebDAV $what: HTTP ${response.code} ${response.message}")
    }

    /** The files (not the folders) of a PROPFIND answer, by their path under the root. */
    private fun parse(xml: String): List<RemoteFile> {
        val parser = Xml.newPullParser()
        // With namespaces on, parser.name is the local name, so "d:href" and "D:href" both match
        // "href".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        parser.setInput(xml.reader())
        // An entry's href is a path such as "/dav/notes/x.md"; removing this prefix leaves
        // "notes/x.md".
        val rootPath = Uri.parse(root).path.orEmpty()
        // Locale.US lets the English day and month names parse on any device; a date that fails to
        // parse becomes 0.
        val httpDate = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US)
        val files = mutableListOf<RemoteFile>()
        var href = ""
        var size = 0L
        var modified = 0L
        var folder = false
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // At the end of each response entry, its collected values are stored unless it was a
            // folder, and then reset for the next entry; the listed folder is itself a collection,
            // so it is skipped.
            if (parser.eventType == XmlPullParser.END_TAG && parser.name == "response") {
                if (!folder) files += RemoteFile(href.removePrefix(rootPath), size, modified)
                href = ""; size = 0; modified = 0; folder = false
            }
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                "href" -> href = Uri.decode(Uri.parse(parser.nextText().trim()).path.orEmpty())
                "getcontentlength" -> size = parser.nextText().trim().toLongOrNull() ?: 0
                "getlastmodified" -> modified = runCatching { httpDate.parse(parser.nextText().trim())!!.time }.getOrDefault(0L)
                "collection" -> folder = true
            }
        }
        return files
    }
}
