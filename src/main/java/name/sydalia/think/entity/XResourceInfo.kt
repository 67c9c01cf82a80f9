/*
 * Describes one attached resource (image, video or other file) by its source string and creation
 * id, and decides which local path or remote URL to use for showing, exporting, measuring or
 * deleting it. getAbsoluteLocalPath turns src into a usable path. getImagePathAuto then tries, in
 * order, a content URI probe, the local file, a BrokenImageReporter lookup, Memos resource URIs
 * and finally the remote URL. getResourcePath, getResourceSize and deleteLocalResource all go
 * through getImagePathAuto, so they share its logging and broken-image reports. The location and
 * uploadStatus fields together drive the progress and failure display methods.
 */
package name.sydalia.think.entity

import android.net.Uri
import android.os.Environment
import name.sydalia.base.entity.Wrap
import name.sydalia.think.AppServices
import name.sydalia.think.AppFiles
import name.sydalia.think.BrokenImageReporter
import name.sydalia.think.App
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudSettings
import name.sydalia.think.FileDeleter
import name.sydalia.think.Logger
import name.sydalia.think.ResourceLocations
import name.sydalia.think.SessionTracker
import name.sydalia.think.UploadStatus
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import java.io.File
import java.io.Serializable

/**
 * Only src and id take part in equality, hashing and toString. Because src is a var, changing it
 * while the object sits in a HashSet or HashMap key breaks lookups.
 */
data class XResourceInfo(var src: String, val id: Long = System.currentTimeMillis()) :
    Serializable {
    // 重写hashCode方法
    override fun hashCode(): Int {
        // Uses the same two fields that equals compares, so equal objects always get equal hashes.
        return src.hashCode() * 31 + id.hashCode()
    }

    // 重写equals方法（必须重写，因为hashCode和equals要保持一致）
    override fun equals(other: Any?): Boolean {
        if (this === other) return true // 如果是同一个对象，返回true
        if (other == null || javaClass != other.javaClass) return false // 如果对象类型不同，返回false
        val that = other as XResourceInfo
        return src == that.src && id == that.id // 比较关键字段
    }

    var picRecordId: Int? = 0

    // 上传状态
    var uploadStatus: String? = UploadStatus.Prepare.name

    // 上传消息
    var uploadMsg: String? = null

    // 远端资源名称
    var remoteName: String? = null

    // 远端资源地址
    var remoteUrl: String? = null

    /**
     * getResourceSize does not read this field; it measures the resolved path instead.
     */
    var length: Long? = 0L

    /**
     * memos 资源的类型
     */
    var mimeType: String? = null
    /**
     * When both resources are set, getImagePathAuto and getMemosSrc use memosResourceV1 and ignore
     * this one.
     */
    var memosResource: Resource? = null
    var memosResourceV1: MemosV1Resource? = null

    /**
     * 资源类型（更精确的视频类型）
     */
    var resourceType: String? = null

    /**
     * 图片的位置
     */
    var location: ResourceLocations.ResourceLocation? = ResourceLocations.ResourceLocation.local

    /**
     * 系统内容解析出来得 PathUri
     */
    @Transient
    var pathUri: Uri? = null

    // A getter, not a field, so an instance made by Gson or Java deserialization has it too.
    private val TAG: String
        get() = "ImageInfo"

    /**
     * Collects candidates in a fixed order: src, absolute local path, raw remoteUrl, then resolved
     * remote URL. Blank values and duplicates are skipped, and exceptions from the two resolvers
     * are swallowed by runCatching. For example, with src "img/a.png" and a config parent "/n",
     * the first two entries are "img/a.png" and "/n/img/a.png".
     */
    fun getAllPossiblePaths(): List<String> {
        return mutableListOf<String>().apply {
            // 原始src
            if (src.isNotBlank()) add(src)

            // 绝对路径
            runCatching { getAbsoluteLocalPath() }.getOrNull()
                ?.takeIf { it.isNotBlank() && !contains(it) }
                ?.let { add(it) }

            // 远程URL
            remoteUrl?.takeIf { it.isNotBlank() && !contains(it) }?.let { add(it) }

            // 解析后的远程URL
            runCatching { getResolvedRemoteUrl() }.getOrNull()
                ?.takeIf { it.isNotBlank() && !contains(it) }
                ?.let { add(it) }
        }
    }
    /**
     * Takes the filename from the last URI segment and truncates src to 120 characters in the
     * report reason.
     */
    private fun reportBrokenImageForContentUri(imgPath: String) {
        val filenameWithExt = imgPath.substringAfterLast("/")
        BrokenImageReporter.report(
            type = "BrokenImg",
            filename = filenameWithExt,
            reason = "content://不可访问且兜底失败, src=${src.take(120)}"
        )
    }

    private fun reportBrokenImageForUnreadable(imgPath: String) {
        val filenameWithExt = File(imgPath).name
        BrokenImageReporter.report(
            type = "BrokenImg",
            filename = filenameWithExt,
            reason = "文件不可读且权限修复失败, src=${src.take(120)}"
        )
    }

    /**
     * Resolves against an "inBox" folder under the external storage root; for example, "a/b.png"
     * becomes "<root>/inBox/a/b.png".
     */
    private fun getAbsolutePathFromRelative(relativePath: String): String {
        // 获取外部存储根目录
        val externalStorage = Environment.getExternalStorageDirectory()
        // 拼接 inBox 路径
        val externalFilesDir = File(externalStorage, "inBox")
        // 拼接相对路径
        val file = File(externalFilesDir, relativePath)
        return file.absolutePath
    }

    /**
     * 获取资源
     */
    fun getResourcePath(): String {
        // Empty when getImagePathAuto yields a null path, as for a Memos location with no resource
        // or a markdown image with no remoteUrl. Calling this can log and file broken-image
        // reports as a side effect.
        return getImagePathAuto().src ?: ""
    }


    /**
     * Absolute paths, content URIs and http(s) URLs are returned unchanged; only other non-blank
     * values are treated as relative.
     */
    fun getAbsoluteLocalPath(): String {
        //  无图
        if (src.isBlank()) {
            return ""
        }
        // 绝对路径
        if (src.startsWith("/")) {
            return src
        }
        // 内容URI
        if (src.startsWith("content://")) {
            return src
        }
        // 远程URL
        if (src.startsWith("http")) {
            return src
        }
        // 相对路径 转为 绝对路径
        val config = AppFiles.get().settings().configPath()
        // Relative paths resolve against the directory that holds the config file. For example,
        // config "/d/notes/c.json" with src "res/a.png" gives "/d/notes/res/a.png". Without a
        // config or parent directory, src comes back as is.
        return if (config != null) {
            val parent = File(config).parent
            if (parent != null) File(parent, src).getAbsolutePath() else src
        } else {
            src
        }
    }

    /**
     * Prefers src when it is already a URL, then a non-blank remoteUrl, and otherwise falls back
     * to src. At the last line remoteUrl is known to be non-blank, so the elvis branch is never
     * taken.
     */
    fun getMarkdownImg(): String {
        if (src.isNotBlank() && src.startsWith("http")) {
            return src
        }
        if (remoteUrl.isNullOrBlank()) {
            return src
        }
        return remoteUrl ?: ""
    }

    fun getExportImageUrl(): String {
        // Falls back to getMarkdownImg only when remoteUrl is blank, because getResolvedRemoteUrl
        // returns non-null for every non-blank remoteUrl.
        return getResolvedRemoteUrl() ?: getMarkdownImg()
    }

    /**
     * Turns a stored remote key into a full URL for the configured storage. Full URLs and
     * Memos-located values pass through, and a missing or invalid config also leaves the key
     * unchanged.
     */
    fun getResolvedRemoteUrl(): String? {
        val url = remoteUrl
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http")) return url
        if (isLocationMemos()) return url
        val settings = CloudSettings()
        val storageType = settings.storageType()
        return when {
            storageType.isS3() -> {
                val cfg = settings.s3Config()
                if (cfg != null && cfg.isValid()) {
                    // Trailing slashes are trimmed so that joining with "/" never produces a
                    // double slash.
                    val ep = cfg.endpoint.trimEnd('/')
                    if (cfg.enablePathStyle) {
                        // Path style keeps the endpoint's own scheme if it has one, else adds
                        // https; the result is endpoint, bucket, then key.
                        val domain = if (ep.startsWith("http")) ep else "https://$ep"
                        "$domain/${cfg.bucket}/$url"
                    } else {
                        // Virtual-host style strips any scheme and always builds https with the
                        // bucket as a subdomain of the endpoint host.
                        val host = ep.removePrefix("https://").removePrefix("http://")
                        "https://${cfg.bucket}.$host/$url"
                    }
                } else url
            }
            storageType.isWebDAV() -> {
                // WebDAV settings come from CloudConfig, not from the CloudSettings used for S3.
                val cfg = CloudConfig().webDavConfig()
                if (cfg != null && cfg.address.isNotEmpty()) {
                    "${cfg.address.trimEnd('/')}/" + url
                } else url
            }
            else -> url
        }
    }

    /**
     * Returns a path plus a message that is empty on every success path and holds an error text
     * otherwise. Each check below returns early, so their order sets priority.
     */
    fun getImagePathAuto(): Wrap.ImageResult {
        val imgPath = getAbsoluteLocalPath()
        // For URLs getAbsoluteLocalPath returns src itself, so src and imgPath are the same value
        // here.
        if (imgPath.isNotBlank() && imgPath.startsWith("http")) {
            return Wrap.ImageResult(src, "")
        }
        Logger.forTag(TAG).debug("getImagePathAuto: imgPath is $imgPath")
        // content:// URI 图片：优先通过 ContentResolver 探活，不通则兜底 BrokenImageReporter 查找
        if (imgPath.isNotBlank() && imgPath.startsWith("content://")) {
            Logger.forTag(TAG).debug("getImagePathAuto: 是内容 URI 图片")
            try {
                val uri = Uri.parse(imgPath)
                // Opening and closing a stream only tests access. A null stream counts as
                // reachable, while any exception drops through to the fallback lookup.
                App.instance.contentResolver.openInputStream(uri)?.use { it.close() }
                return Wrap.ImageResult(imgPath, "")
            } catch (_: Exception) {
            }
            Logger.forTag(TAG).error("getImagePathAuto: content:// 不可访问，兜底查找: ${imgPath.take(80)}")
            // A non-null fallback path is returned with no error message and without filing a
            // report.
            BrokenImageReporter.find(imgPath)?.let { return Wrap.ImageResult(it, "") }
            reportBrokenImageForContentUri(imgPath)
            return Wrap.ImageResult(imgPath, "图片地址异常")
        }
        // A blank imgPath gives File(""), which does not exist, so blank sources go straight to
        // the fallback and remote checks.
        val file = File(imgPath)
        if (file.exists()) {
            if (!file.canRead()) {
                // The fallback lookup and the report happen only when the permission repair
                // returns false.
                val fixed = AppServices.fixReadPermission(file)
                Logger.forTag(TAG).error("getImagePathAuto: 文件存在但不可读，尝试修复权限: ${file.name}, result=$fixed")
                if (!fixed) {
                    Logger.forTag(TAG).error("getImagePathAuto: 权限修复失败，兜底查找: ${imgPath.take(80)}")
                    BrokenImageReporter.find(imgPath)?.let { return Wrap.ImageResult(it, "") }
                    reportBrokenImageForUnreadable(imgPath)
                    return Wrap.ImageResult(imgPath, "图片地址异常")
                }
            }
            Logger.forTag(TAG).debug("getImagePathAuto: 存在本地图片")
            return Wrap.ImageResult(imgPath, "")
        }
        // 本地文件不存在时兜底查找
        BrokenImageReporter.find(imgPath)?.let {
            Logger.forTag(TAG).debug("getImagePathAuto: 兜底查找到本地图片")
            return Wrap.ImageResult(it, "")
        }
        // The location-based choices apply only once no readable local file and no fallback path
        // were found.
        val location = location
        if (location?.isMemos() == true) {
            var url: String? = null
            if (memosResourceV1 != null) {
                // When there is no session token, an empty string is passed.
                url = memosResourceV1?.uri(SessionTracker.token() ?: "")?.toString()
            } else if (memosResource != null) {
                url = memosResource?.uri(SessionTracker.token() ?: "")
                    ?.toString()
            }
            Logger.forTag(TAG).debug("getImagePathAuto: Memos附件, URL=$url")
            return Wrap.ImageResult(url, "")
        }
        if (location?.isMarkdownImg() == true) {
            return Wrap.ImageResult(remoteUrl, "")
        }
        // The report includes exists and canRead results to help diagnose why neither copy was
        // usable.
        if (this.remoteUrl.isNullOrBlank()) {
            Logger.forTag(TAG).debug("getImagePathAuto: 本地图片不存在 远程图片也是空")
            val fileInfo = try {
                "exists=${File(imgPath).exists()},canRead=${File(imgPath).canRead()}"
            } catch (_: Exception) {
                "exists=unknown"
            }
            BrokenImageReporter.report(
                type = "BrokenImg",
                filename = File(imgPath).name,
                reason = "本地&远程均无, src=${src.take(120)}, location=${this.location}, ${fileInfo}"
            )
            return Wrap.ImageResult(src, "图片地址异常")
        }
        Logger.forTag(TAG).debug("getImagePathAuto: 本地图片不存在 远程图片存在")
        // remoteUrl is non-blank here, so the resolved URL is non-null.
        return Wrap.ImageResult(getResolvedRemoteUrl(), "本地图片不存在")
    }

    /**
     * Returns 0 for blank paths, http(s) URLs and any error. For content URIs it tries the SIZE
     * column, then the asset descriptor length, then statSize, accepting the first value that is
     * not negative. File.length also yields 0 for a missing file.
     */
    fun getResourceSize(): Long {
        val path = getResourcePath()
        if (path.isBlank()) return 0
        // 远程地址不计算大小
        if (!path.startsWith("http://") && !path.startsWith("https://")) {
            try {
                if (path.startsWith("content://")) {
                    val uri = Uri.parse(path)
                    val resolver = App.instance.contentResolver
                    val projection = arrayOf(android.provider.OpenableColumns.SIZE)
                    val size: Long? = resolver.query(uri, projection, null, null, null)?.use { cursor ->
                        if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getLong(0) else null
                    }
                    if (size != null && size >= 0) return size
                    resolver.openAssetFileDescriptor(uri, "r")?.use {
                        if (it.length >= 0) return it.length
                    }
                    val pfd = resolver.openFileDescriptor(uri, "r") ?: return 0
                    pfd.use {
                        val statSize = it.statSize
                        if (statSize >= 0) return statSize
                    }
                    return 0
                }
                if (path.startsWith("file://")) {
                    val filePath = Uri.parse(path).path
                    if (filePath.isNullOrBlank()) return 0
                    return File(filePath).length()
                }
                return File(path).length()
            } catch (e: Exception) {
                Logger.forTag(TAG).debug("getFileSize error: ${e.message}")
            }
        }
        return 0
    }

    /**
     * For example, "a/b.png" gives "b.png", while "b.png" with newName "c" gives "c".
     */
    fun getResourceName(newName: String? = null): String? {
        return if (src.contains("/")) {
            src.substring(src.lastIndexOf('/') + 1)
        } else {
            newName ?: src
        }
    }

    fun isImageOrVideo(): Boolean {
        // 校验文件的mime类型是否以 "image/" 或 "video/" 开头
        return mimeType?.startsWith("image/") == true
                || mimeType?.startsWith("video/") == true
    }

    fun isAudio(): Boolean {
        return mimeType?.startsWith("audio/") == true
    }

    fun isPDF(): Boolean {
        // Unlike isDocX and isTextMimeType, this compares the value without trimming.
        return mimeType == "application/pdf"
    }

    fun isDocX(): Boolean {
        return mimeType?.trim() == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
    }

    /**
     * 是否是文本类 mime
     * 包含 html / css / json / js / plain text
     */
    fun isTextMimeType(): Boolean {
        return when (mimeType?.trim()) {
            "text/html", "text/plain", "text/css", "text/javascript", "application/json" -> true
            else -> false
        }
    }

    /**
     * Falls back to image/jpeg for a null, empty or literal "null" type, or when OkHttp cannot
     * parse the string.
     */
    fun toMediaType(): MediaType {
        if (mimeType.isNullOrEmpty()) {
            return "image/jpeg".toMediaType()
        }
        if (mimeType == "null") {
            Logger.debug("mimeType is null")
            return "image/jpeg".toMediaType()
        }
        return try {
            mimeType!!.toMediaType()
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.debug("mimeType is $mimeType toMediaType error ${e.message}")
            "image/jpeg".toMediaType()
        }
    }


    fun mapStatus(): UploadStatus {
        // A null status counts as Success. A stored name that is not an UploadStatus constant
        // makes valueOf throw IllegalArgumentException.
        val status = uploadStatus ?: return UploadStatus.Success
        return UploadStatus.valueOf(status)
    }

    /**
     * A null location skips both checks and depends only on the upload status.
     */
    fun showProgressLayout(): Boolean {
        // 本地图片是不显示 进度条，Markdown 插入的图片不显示进度条和 Loading
        if (location?.isLocal() == true) {
            return false
        }
        if (location?.isMarkdownImg() == true) {
            return false
        }
        return !mapStatus().isSuccess()
    }

    fun showProgressView(): Boolean {
        // Both this and showFailTip narrow showProgressLayout to a single status.
        val can = showProgressLayout()
        return if (can) {
            val status = mapStatus()
            status.isUploading()
        } else {
            false
        }
    }

    fun showFailTip(): Boolean {
        val can = showProgressLayout()
        return if (can) {
            val status = mapStatus()
            status.isFail()
        } else {
            false
        }
    }

    fun isLocationMemos(): Boolean {
        return location?.isMemos() == true
    }

    fun isLocationWebDav(): Boolean {
        return location?.isToWebDav() == true
    }

    fun isLocationImageServer(): Boolean {
        return location?.isToImgServer() == true
    }

    fun isLocationS3(): Boolean {
        return location?.isToS3() == true
    }

    fun needUploadToServer(): Boolean {
        return location?.uploadToServer() == true
    }

    fun isRelativePath(): Boolean {
        // Mirrors the prefix checks that make getAbsoluteLocalPath resolve against the config
        // directory.
        return src.isNotBlank() && !src.startsWith("/") && !src.startsWith("content://") && !src.startsWith("http")
    }

    fun deleteLocalResource(): Boolean {
        // The path deleted is the one getImagePathAuto picks, which can be a fallback path from
        // BrokenImageReporter rather than src.
        val path = getResourcePath()
        if (path.isBlank()) return false
        return FileDeleter.deleteFileOrDirectory(path)
    }

    fun getMemosSrc(): String? {
        // Returns an empty string for non-Memos resources, and null for a Memos location with
        // neither resource set.
        if (location?.isMemos() == true) {
            var url: String? = null
            if (memosResourceV1 != null) {
                url = memosResourceV1?.uri(SessionTracker.token() ?: "")
                    ?.toString()
            } else if (memosResource != null) {
                url = memosResource?.uri(SessionTracker.token() ?: "")
                    ?.toString()
            }
            return url
        }
        return ""
    }

    fun getMimeType(): MimeTypeEnum {
        return when {
            // A missing type counts as image, and every type other than image or video, audio
            // included, maps to attach.
            mimeType.isNullOrEmpty() -> MimeTypeEnum.image
            mimeType!!.startsWith("image/") -> MimeTypeEnum.image
            mimeType!!.startsWith("video/") -> MimeTypeEnum.video
            else -> {
                MimeTypeEnum.attach
            }
        }
    }

    fun getResourceType(): MimeTypeEnum {
        return when {
            resourceType != null -> {
                // 首先检查resourceType，这是更精确的类型
                try {
                    // resourceType must exactly match a MimeTypeEnum constant name; any other
                    // value maps to attach.
                    MimeTypeEnum.valueOf(resourceType!!)
                } catch (e: Exception) {
                    MimeTypeEnum.attach
                }
            }
            else -> getMimeType() // 回退到原有逻辑
        }
    }

    /**
     * Unlike isAttachResource, this ignores resourceType and looks only at mimeType.
     */
    fun isVideoResource(): Boolean = getMimeType().isVideo()

    fun isAttachResource(): Boolean = getResourceType().isAttach()

    /**
     * 获取资源名称
     */
    fun getResourceName(): String? {
        // Returns null for empty src. Otherwise it strips only the last extension, so
        // "/a/b.tar.gz" gives "b.tar".
        var resourceName: String? = null
        if (src.isNotEmpty()) {
            try {
                val file = File(src)
                val fileName = file.name
                // 获取文件名前不带扩展名的部分
                resourceName = if (fileName.contains(".")) {
                    fileName.substringBeforeLast(".")
                } else {
                    fileName
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // 解析失败时返回空字符串
                resourceName = ""
            }
        }
        return resourceName
    }

    override fun toString(): String {
        return "XResourceInfo(src=$src, id=$id)"
    }
}
