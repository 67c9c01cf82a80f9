/*
 * Opens the attachment viewer on files written into the app's files directory and checks which
 * view each MIME type gets: text, PDF pages, an image, a voice player, or a tip with a button to
 * open the file elsewhere. Each test starts the screen from home with an XResourceInfo that
 * carries the path and MIME type, then checks which containers are visible. Outgoing intents are
 * read from the chooser the activity starts. The wrapped intent carries a content URI from the
 * app's file provider, built under its files path.
 */
package name.sydalia.think.share

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.rajat.pdfviewer.PdfRendererView
import name.sydalia.think.R
import name.sydalia.think.app
import name.sydalia.think.clickDialogButton
import name.sydalia.think.clipboardText
import name.sydalia.think.data.lite.fileProviderRootsOfThisTest
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XResourceInfo
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AttachViewActivityTest {

    @Before
    fun forgetFileProviderRoots() = fileProviderRootsOfThisTest()

    /**
     * Writes the bytes into the app's files directory, replacing any file of that name, and
     * returns the File so callers can use its path.
     */
    private fun file(name: String, bytes: ByteArray) = File(app().filesDir, name).apply { writeBytes(bytes) }

    private fun open(path: String, mime: String): AttachViewActivity {
        val home = home()
        AttachViewActivity.start(home, XResourceInfo(path).apply { mimeType = mime }, XBlock(blockId = 7))
        return startedActivity(home)
    }

    private fun AttachViewActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    private fun AttachViewActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /** The intent that the chooser the screen started hands on. */
    private fun AttachViewActivity.handedOn(): Intent =
        shadowOf(this).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT)!!

    @Test
    fun showsATextFileUnderItsName() {
        val screen = open(file("plan.txt", "周一开会".toByteArray()).path, "text/plain")
        assertEquals("周一开会", screen.text(R.id.tvContent))
        // The action bar title is the file name without its extension: plan.txt shows plan.
        assertEquals("plan", screen.supportActionBar!!.title)
    }

    @Test
    fun showsThePagesOfAPdf() {
        val screen = open(file("a.pdf", PDF.toByteArray()).path, "application/pdf")
        // A PDF goes to the PdfRendererView and hides the scroll container that text uses; the
        // one-page document gives one adapter item.
        assertTrue(screen.shown(R.id.pdfView) && !screen.shown(R.id.scrollContainer))
        assertEquals(1, screen.findViewById<PdfRendererView>(R.id.pdfView).adapter!!.itemCount)
    }

    @Test
    fun showsAnImage() {
        val png = File(app().filesDir, "p.png")
        // Writes a 4 by 4 ARGB bitmap as a PNG at full quality; reading a width of 4 back from the
        // shown drawable ties the image to this file's pixels.
        png.outputStream().use { Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val screen = open(png.path, "image/png")
        assertTrue(screen.shown(R.id.rvRichMedia))
        // Laying out the list creates the view holder for position 0, so its ImageView can be
        // read.
        val page = screen.findViewById<RecyclerView>(R.id.rvRichMedia).apply { measure(0, 0); layout(0, 0, 480, 800) }
        assertEquals(4, ((page.findViewHolderForAdapterPosition(0)!!.itemView as ImageView).drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun playsAVoiceRecording() {
        val voice = file("memo.m4a", ByteArray(64))
        // ShadowMediaPlayer cannot prepare a data source it has no info for, so the path is
        // registered with a 3000 ms duration and no preparation delay; the 64 zero bytes are never
        // parsed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.path), ShadowMediaPlayer.MediaInfo(3000, 0))
        val screen = open(voice.path, "audio/mp4")
        assertTrue(screen.shown(R.id.flVoiceContainer))
        // The play button is the first child of the first child of the voice container.
        val play = screen.findViewById<android.view.ViewGroup>(R.id.flVoiceContainer).let { (it.getChildAt(0) as android.view.ViewGroup).getChildAt(0) as Button }
        // Playback starts when the screen opens, so the button first shows the pause label and
        // switches to the play label when clicked.
        assertEquals("暂停", play.text)
        play.performClick()
        assertEquals("播放", play.text)
    }

    @Test
    fun anUnsupportedFileOffersAnotherApp() {
        val zip = file("box.zip", ByteArray(10))
        val screen = open(zip.path, "application/zip")
        // An unsupported MIME type shows the tip and the confirm button; confirm hands on
        // ACTION_VIEW with the file provider URI and the original MIME type.
        assertTrue(screen.shown(R.id.flTip) && screen.shown(R.id.btConfirm))
        screen.findViewById<View>(R.id.btConfirm).performClick()
        val view = screen.handedOn()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("content://name.sydalia.think.fileprovider/files/box.zip"), view.data)
        assertEquals("application/zip", view.type)
    }

    @Test
    fun aMissingFileShowsATipWithoutTheButton() {
        val screen = open(File(app().filesDir, "gone.txt").path, "text/plain")
        // For a file that is not on disk, only the tip shows and there is no button, since there
        // is nothing to hand on.
        assertTrue(screen.shown(R.id.flTip) && !screen.shown(R.id.btConfirm))
        assertEquals("附件文件不在本机", screen.text(R.id.tvTip))
    }

    @Test
    fun sendsTheFileToAnotherApp() {
        val screen = open(file("plan.txt", "x".toByteArray()).path, "text/plain")
        // The send menu item wraps ACTION_SEND, with the file's content URI as EXTRA_STREAM.
        screen.onOptionsItemSelected(RoboMenuItem(R.id.menu_send))
        val send = screen.handedOn()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(Uri.parse("content://name.sydalia.think.fileprovider/files/plan.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM))
    }

    @Test
    fun detailsCopyThePath() {
        val path = file("plan.txt", "12345".toByteArray()).path
        val screen = open(path, "text/plain")
        screen.onOptionsItemSelected(RoboMenuItem(R.id.menu_detail))
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val message = shadowOf(dialog).message.toString()
        // The details dialog lists the name without its extension, the size in bytes (the 5 bytes
        // of "12345" give 5 B) and the MIME type; its positive button copies the full path to the
        // clipboard.
        assertTrue(message, message.contains("名称：plan") && message.contains("大小：5 B") && message.contains("类型：text/plain"))
        clickDialogButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals(path, clipboardText())
    }

    private companion object {
        /** A PDF of one empty page. */
        val PDF = "%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n2 0 obj<</Type/Pages/Kids[3 0 R]/Count 1>>endobj\n" +
            "3 0 obj<</Type/Page/Parent 2 0 R/MediaBox[0 0 200 200]>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n"
    }
}
