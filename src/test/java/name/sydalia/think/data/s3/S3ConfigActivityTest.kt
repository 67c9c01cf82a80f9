/*
 * Exercises the S3 settings screen against a local S3Server. Every test opens the screen through
 * open, which first saves a known S3Cfg and then enters the storage config row with S3 chosen. One
 * test shows that a failed connection test leaves the stored config untouched, while a passing
 * test stores the form. Another covers copying the form as KEY=value lines and opening the help
 * link. The last seeds notes whose images are local files, remote URLs or missing paths, runs the
 * scan and migrate dialogs, and checks the notes, the uploaded bytes and the resource counts
 * afterwards.
 */
package name.sydalia.think.data.s3

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.runBlocking
import name.sydalia.think.CloudSettings
import name.sydalia.think.CloudStatus
import name.sydalia.think.R
import name.sydalia.think.ResourceJsonConverter
import name.sydalia.think.S3CloudService
import name.sydalia.think.S3Server
import name.sydalia.think.app
import name.sydalia.think.clipboardText
import name.sydalia.think.entity.S3Cfg
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.insertRow
import name.sydalia.think.openStorageConfig
import name.sydalia.think.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class S3ConfigActivityTest {

    private val server = S3Server()
    /**
     * Going by the copied text in theFormIsCopiedAndTheHelpOpens, this holds the access key,
     * secret, endpoint, bucket, region and the path-style flag. It serves both as the seed and as
     * the expected stored value.
     */
    private val saved = S3Cfg("ak", "sk", server.address, "notes", "us-east-1", true)

    @After
    fun stop() = server.close()

    /** The S3 settings as a user opens them: the storage screen's config row, with S3 chosen. */
    private fun open(): S3ConfigActivity {
        CloudSettings().saveS3Config(saved)
        return openStorageConfig(CloudStatus.S3)
    }

    private fun S3ConfigActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun latestDialog() = ShadowAlertDialog.getLatestDialog() as AlertDialog

    /**
     * Calls toString on a nullable text, so a view missing from the dialog yields the string
     * "null" instead of throwing.
     */
    private fun dialogText(id: Int) = latestDialog().findViewById<TextView>(id)?.text.toString()

    @Test
    fun testAndSaveKeepsTheSavedConfigWhenTheServerRefusesTheKey() {
        val screen = open()
        assertEquals(server.address, screen.text(R.id.etS3EndPoint))
        // Before any connection test, the status title shows its not-yet-verified text.
        assertEquals("待验证", screen.text(R.id.tvStatusTitle))

        // The bucket and secret are changed before testing, so the refused key must not overwrite
        // the saved config.
        screen.findViewById<EditText>(R.id.etS3Bucket).setText("other")
        screen.findViewById<EditText>(R.id.etS3SecretAccessKey).setText("bad")
        screen.findViewById<TextView>(R.id.btTestConnectionInForm).performClick()
        waitUntil { screen.text(R.id.tvStatusTitle) == "连接失败" }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("连接测试失败"))
        assertEquals(saved, CloudSettings().loadS3Config())

        // With the key restored and the region cleared the test passes, and a passing test stores
        // the form, so the stored config now has an empty region.
        screen.findViewById<EditText>(R.id.etS3SecretAccessKey).setText("sk")
        screen.findViewById<EditText>(R.id.etS3Bucket).setText("notes")
        screen.findViewById<EditText>(R.id.etS3SRegion).setText("")
        screen.findViewById<TextView>(R.id.btTestConnectionInForm).performClick()
        waitUntil { screen.text(R.id.tvStatusTitle) == "连接正常" }
        assertEquals(saved.copy(region = ""), CloudSettings().loadS3Config())
    }

    @Test
    fun theFormIsCopiedAndTheHelpOpens() {
        val screen = open()
        screen.findViewById<TextView>(R.id.btCopyConfig).performClick()
        // The clipboard receives KEY=value lines in this order, ending with a fixed WORK_DIR.
        val clip = clipboardText()
        assertEquals(
            "CLOUD_TYPE=s3\nS3_ENDPOINT=${server.address}\nS3_BUCKET=notes\nS3_ACCESS_KEY=ak\nS3_SECRET_KEY=sk\n" +
                "S3_REGION=us-east-1\nS3_FORCE_PATH_STYLE=true\nWORK_DIR=inBox",
            clip
        )
        screen.findViewById<TextView>(R.id.tvCommonIssues).performClick()
        val help = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, help.action)
        assertEquals("https://docs.example/guide/s3-issue.html", help.dataString)
    }

    @Test
    fun localResourcesAreMovedToS3AndTheNotesPointThere() {
        // A real file under filesDir, so it counts as a local resource to upload.
        val image = File(app().filesDir, "images/cat.png").apply { parentFile!!.mkdirs(); writeText("png") }
        val onS3 = XResourceInfo("https://cdn.example/dog.png", 2)
        // The first note holds three resources: the local image, one already at a remote URL, and
        // a path with no file behind it. After migration all three keep their src.
        val json = ResourceJsonConverter.toJson(listOf(XResourceInfo(image.path, 1), onS3, XResourceInfo("/gone.png", 3)))
        val id = insertRow("block", "content" to "三张图", "imageJson" to json)
        // The second note's file has the same name in another folder, and listFiles below expects
        // two objects, so the two uploads must not collide.
        val trip = File(app().filesDir, "trip/cat.png").apply { parentFile!!.mkdirs(); writeText("trip png") }
        val tripId = insertRow("block", "content" to "另一只猫", "imageJson" to ResourceJsonConverter.toJson(listOf(XResourceInfo(trip.path, 4))))
        val screen = open()
        // The stats count the remote URL as S3 and the two existing files as local. The missing
        // path is in neither count.
        waitUntil { screen.text(R.id.tvResourceStats) == "S3: 1 · 本地: 2" }

        // Scanning asks for confirmation first. The result dialog that follows has a positive
        // button that starts the migration.
        screen.findViewById<TextView>(R.id.btScanResources).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The result is a new dialog. Waiting for it to be showing and for its title avoids
        // reading the confirmation dialog.
        waitUntil { latestDialog().isShowing && dialogText(R.id.alertTitle) == "扫描结果" }
        assertTrue(dialogText(android.R.id.message).contains("需要迁移: 2"))
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { dialogText(R.id.alertTitle) == "迁移完成" }

        val moved = runBlocking { app().blockRepository().findById(id) }!!.resourceList
        assertTrue(moved[0].isLocationS3())
        // Migration keeps the local path in src and only marks the location, while the object key
        // goes into remoteUrl.
        assertEquals(listOf(image.path, onS3.src, "/gone.png"), moved.map { it.src })
        val cats = listOf(moved[0], runBlocking { app().blockRepository().findById(tripId) }!!.resourceList.single())
        val s3 = S3CloudService(saved)
        // Downloads each migrated cat through a new S3CloudService built on the seed config and
        // compares the bytes with the local originals.
        assertEquals(listOf("png", "trip png"), cats.map { File.createTempFile("cat", ".png").apply { runBlocking { s3.download(it.remoteUrl!!, this@apply) } }.readText() })
        // Both uploads sit under the resources prefix of the inBox work directory.
        assertEquals(2, runBlocking { s3.listFiles("inBox/resources/") }.size)
        waitUntil { screen.text(R.id.tvResourceStats) == "S3: 3 · 本地: 0" }
    }
}
