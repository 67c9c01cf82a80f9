/*
 * Turns an attachment passed in an intent into one piece of screen state, held in LiveData that
 * the screen observes. handleIntent must run first, on the main thread, since it assigns values
 * directly and stores the attachment that every later call reads back. Open and send then hand the
 * same local file to the screen, which passes it to other apps.
 */
package name.sydalia.think

import android.content.Intent
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import name.sydalia.think.entity.XResourceInfo
import java.io.File

/**
 * The attachment screen's model: reads the attachment of the intent ("entity"), decides by its type how the
 * screen shows it (text, PDF, image or video, voice, or the unsupported tip) and hands its file on.
 */
class AttachViewModel : ViewModel() {
    /**
     * Set by handleIntent before anything else, since localFile reads its path from here.
     */
    private val resourceInfo = MutableLiveData<XResourceInfo>()
    private val voiceInfo = MutableLiveData<XResourceInfo>()
    private val showRichMedia = MutableLiveData<Boolean>()
    private val openFile = MutableLiveData<File>()
    private val sendFile = MutableLiveData<File>()
    private val unsupported = MutableLiveData<Boolean>()
    private val pdfFile = MutableLiveData<File>()
    private val textContent = MutableLiveData<String>()
    private val tipMessage = MutableLiveData<String>()

    fun getResourceInfo(): LiveData<XResourceInfo> = resourceInfo
    fun getVoiceInfo(): LiveData<XResourceInfo> = voiceInfo
    fun getShowRichMedia(): LiveData<Boolean> = showRichMedia
    fun getOpenFile(): LiveData<File> = openFile
    fun getSendFile(): LiveData<File> = sendFile
    fun getUnsupported(): LiveData<Boolean> = unsupported
    fun getPdfFile(): LiveData<File> = pdfFile
    fun getTextContent(): LiveData<String> = textContent
    fun getTipMessage(): LiveData<String> = tipMessage

    fun handleIntent(intent: Intent) {
        // Throws when the extra is missing or of another type, so callers must pass an
        // XResourceInfo under "entity".
        val info = intent.getSerializableExtra("entity") as XResourceInfo
        resourceInfo.value = info
        val file = localFile()
        // Exactly one branch fires, in this order: a missing file wins over any type, and a PDF is
        // never treated as text. Each branch sets only its own LiveData.
        when {
            file == null -> tipMessage.value = App.instance().getString(R.string.attach_file_missing)
            info.isPDF() -> pdfFile.value = file
            info.isImageOrVideo() -> showRichMedia.value = true
            info.isAudio() -> voiceInfo.value = info
            // Reads the whole file into memory as UTF-8 text.
            info.isTextMimeType() -> textContent.value = file.readText()
            else -> unsupported.value = true
        }
    }

    /** The attachment's file on this device, if it is there. */
    private fun localFile(): File? = resourceInfo.value?.getResourcePath()?.let(::File)?.takeIf { it.isFile }

    fun openWithOtherApp() {
        // Does nothing when the file is gone, so observers see no event.
        localFile()?.let { openFile.value = it }
    }

    fun sendToOtherApp() {
        localFile()?.let { sendFile.value = it }
    }
}

/** One image or video of the media viewer; [mimeType] is the name of its MimeTypeEnum. */
class RichMediaItem {
    var id: Long = 0
    var localPath: String? = null
    var remotePath: String? = null
    var mimeType: String? = null
}
