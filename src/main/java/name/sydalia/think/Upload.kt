/*
 * Holds the shared types of resource upload: where a resource is kept, the stage an upload has
 * reached, the file and error handed to an UploadCallback, and the one media source. Each check on
 * the enums is a plain equality test against one constant.
 */
package name.sydalia.think

/** Where a note's resource is kept. */
object ResourceLocations {
    enum class ResourceLocation {
        local, markdown, memos, webdav, imgServer, s3;

        fun isLocal() = this == local
        fun isMarkdownImg() = this == markdown
        fun isMemos() = this == memos
        fun isToWebDav() = this == webdav
        fun isToImgServer() = this == imgServer
        fun isToS3() = this == s3

        /** Whether the resource is to be uploaded: it goes to a server that the app uploads to. */
        fun uploadToServer() = this == webdav || this == imgServer || this == s3
    }
}

/** How far the upload of a resource has come. */
enum class UploadStatus {
    /**
     * Prepare and Uploading both count as still uploading, so isUploading is already true before
     * any byte is sent.
     */
    Prepare, Uploading, Success, Fail;

    fun isSuccess() = this == Success
    fun isUploading() = this == Prepare || this == Uploading
    fun isFail() = this == Fail
}

/** A file to upload. */
interface UploadInfo {
    val originPath: String?
}

class UploadError(private val message: String?) {
    fun errorMessage() = message
}

interface UploadCallback {
    fun onUploadFailed(uploadInfo: UploadInfo, error: UploadError)
    fun onUploadSuccess(uploadInfo: UploadInfo, remoteUrl: String)
    fun onUploadProgress(progress: Int, progressText: String)
}

/** Where a picked media file came from. */
enum class MediaKind { Album }
