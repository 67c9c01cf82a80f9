/*
 * Tests how XResourceInfo resolves to a displayable path or URL through getImagePathAuto. Every
 * case goes through resolved, a JSON round trip, so transient state is gone just as in a stored
 * note. Local resources resolve by absolute path, by a path relative to filesDir, or by their file
 * name under images. Resources marked as moved resolve against the cloud type chosen in
 * StorageSettings and its saved config. The Memos case also passes the resource through a Parcel
 * to check that it survives serialization before a URL carrying the token is built.
 */
package name.sydalia.think.entity

import android.content.Intent
import android.os.Parcel
import com.google.gson.Gson
import com.google.gson.JsonObject
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.HttpClients
import name.sydalia.think.MemosServer
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.ResourceLocations.ResourceLocation
import name.sydalia.think.SessionTracker
import name.sydalia.think.StorageSettings
import name.sydalia.think.app
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class XResourceInfoTest {

    /** Where [res] resolves to once a note gives it back from its resource JSON (the transient TAG is null then). */
    private fun resolved(res: XResourceInfo) =
        XBlock(imageJson = ResourceJsonConverter.toJson(listOf(res))).resourceList[0].getImagePathAuto().let { it.src to it.msg }

    /**
     * The local file is missing, and the resource has a remote key and the given location, so only
     * the cloud branch can resolve it.
     */
    private fun remote(location: ResourceLocation) =
        XResourceInfo("/gone/x.png").apply { remoteUrl = "inBox/resources/x.png"; this.location = location }

    @Test
    fun localFilesAreFoundByPathByRelativePathOrByTheirCopy() {
        val image = File(app().filesDir, "images/cat.png").apply { parentFile!!.mkdirs(); writeText("png") }
        assertEquals(image.path to "", resolved(XResourceInfo(image.path)))
        // A path relative to filesDir and a foreign path whose file name exists under images both
        // reach the same local copy.
        assertEquals(image.path to "", resolved(XResourceInfo("images/cat.png")))
        assertEquals(image.path to "", resolved(XResourceInfo("/sdcard/old/cat.png")))
        // With no copy found, the src comes back unchanged with an error message.
        assertEquals("/sdcard/old/dog.png" to "图片地址异常", resolved(XResourceInfo("/sdcard/old/dog.png")))
    }

    @Test
    fun movedResourcesResolveToTheCloudOfTheChosenType() {
        val type = StorageSettings.Keys.cloudTypeKey()
        StorageSettings().putString(type, CloudStatus.S3.name)
        CloudSettings().saveS3Config(S3Cfg("ak", "sk", "http://127.0.0.1:9000/", "notes", "", true))
        // With path style on, the URL is endpoint, bucket and key, and the message still reports
        // the missing local file.
        assertEquals("http://127.0.0.1:9000/notes/inBox/resources/x.png" to "本地图片不存在", resolved(remote(ResourceLocation.s3)))
        CloudSettings().saveS3Config(S3Cfg("ak", "sk", "s3.example.com", "notes", "", false))
        // With path style off and no scheme in the endpoint, the bucket becomes a subdomain and
        // https is added.
        assertEquals("https://notes.s3.example.com/inBox/resources/x.png", resolved(remote(ResourceLocation.s3)).first)

        StorageSettings().putString(type, CloudStatus.WebDAV.name)
        CloudConfig().saveWebDavConfig(WebDavCfg("http://127.0.0.1:8080/dav/", "u", "p"))
        // WebDAV joins the saved base URL and the remote key.
        assertEquals("http://127.0.0.1:8080/dav/inBox/resources/x.png", resolved(remote(ResourceLocation.webdav)).first)
    }

    @Test
    fun aMemosResourceOpensOnTheServerWithTheSessionToken() {
        val server = MemosServer()
        try {
            // Posts JSON with a bearer header. The call that creates the user sends an empty
            // token.
            fun post(path: String, json: String, token: String = "") = HttpClients.client.newCall(
                Request.Builder().url(server.address + path).header("Authorization", "Bearer $token")
                    .post(json.toRequestBody("application/json".toMediaType())).build()
            ).execute().use { Gson().fromJson(it.body!!.string(), JsonObject::class.java) }
            val token = post("api/v1/users", """{"username":"lin"}""").get("accessToken").asString
            val content = Base64.getEncoder().encodeToString("png".toByteArray())
            val name = post("api/v1/resources", """{"filename":"cat.png","content":"$content"}""", token).get("name").asString
            StorageSettings().saveMemosConfig(Memos.MemosServerConfig(server.address, token))
            SessionTracker.record(server.address)

            val res = XResourceInfo("/gone/cat.png").apply {
                location = ResourceLocation.memos
                memosResourceV1 = MemosV1Resource(name, "cat.png")
            }
            // Writes an Intent holding the resource into a Parcel and reads it back from position
            // 0, so location and the Memos resource must survive serialization.
            val sent = Parcel.obtain().run {
                Intent().putExtra("entity", res).writeToParcel(this, 0)
                setDataPosition(0)
                Intent.CREATOR.createFromParcel(this).getSerializableExtra("entity") as XResourceInfo
            }
            val url = resolved(sent).first!!
            // The URL is the address, file, the resource name and the file name, with the session
            // token as a query parameter. Fetching it must return the uploaded bytes.
            assertEquals("${server.address}file/$name/cat.png?token=$token", url)
            assertEquals("png", HttpClients.client.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() })
        } finally {
            server.stop()
        }
    }
}
