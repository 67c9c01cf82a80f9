/*
 * Exercises the cloud service holder against real servers. It starts with no service and then uses
 * WebDAV and S3 in turn. Each round sets the cloud type, saves that type's config, gets the
 * holder's current service, uploads a file, lists a folder and downloads the file. The checks look
 * at both the served folder and what the service returns. Each server is closed before the next
 * phase starts.
 */
package name.sydalia.think

import kotlinx.coroutines.runBlocking
import name.sydalia.base.entity.WebDavCfg
import name.sydalia.think.entity.S3Cfg
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CloudServiceTest {

    private fun file(text: String) = File(app().filesDir, "a.md").apply { writeText(text) }

    @Test
    fun theHolderGivesTheServiceOfTheChosenTypeAndItsFilesGoUpAreListedAndComeBack() {
        // Nothing is configured yet, so the holder has no service.
        assertNull(CloudServiceHolder.instance.current())
        WebDavServer().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.WebDAV.name)
            // The base URL ends in "inBox/", so uploads land under inBox in the served folder.
            // That is what the next check reads.
            CloudConfig().saveWebDavConfig(WebDavCfg(server.address + "inBox/", "u", "p"))
            val webDav = CloudServiceHolder.instance.current()!!
            runBlocking { webDav.upload("notes/2024/a.md", file("# a")) }
            assertEquals("# a", File(server.dir, "inBox/notes/2024/a.md").readText())
            runBlocking { webDav.upload("notes/b.md", file("bb")) }
            // Only notes/b.md, of 2 bytes, is listed; the file in the nested 2024 folder is not.
            assertEquals(listOf("notes/b.md" to 2L), runBlocking { webDav.listFiles("notes/") }.map { it.path to it.size })
            assertEquals("bb", File(app().cacheDir, "got").also { runBlocking { webDav.download("notes/b.md", it) } }.readText())
        }
        S3Server().use { server ->
            StorageSettings().putString(StorageSettings.Keys.cloudTypeKey(), CloudStatus.S3.name)
            // true is the last argument to S3Cfg. The endpoint is the local s3proxy, with the keys
            // and bucket it was started with.
            CloudSettings().saveS3Config(S3Cfg("ak", "sk", server.address, "notes", "us-east-1", true))
            val s3 = CloudServiceHolder.instance.current()!!
            runBlocking { s3.upload("notes/2024/a.md", file("# a")) }
            // Under S3 the nested file is listed by its full key, "notes/2024/a.md", at 3 bytes
            // for "# a".
            assertEquals(listOf("notes/2024/a.md" to 3L), runBlocking { s3.listFiles("notes/") }.map { it.path to it.size })
            assertEquals("# a", File(app().cacheDir, "got").also { runBlocking { s3.download("notes/2024/a.md", it) } }.readText())
        }
    }
}
