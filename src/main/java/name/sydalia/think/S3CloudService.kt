/*
 * Serves the app's cloud from an S3-compatible bucket through the MinIO client: it lists, uploads
 * and downloads objects. S3CloudService builds one client from an S3Cfg. S3Presenter uploads a
 * resource under a random folder and reports the stored key. S3Repository tests a config or builds
 * a presenter from the saved one. All network calls run on Dispatchers.IO.
 */
package name.sydalia.think

import io.minio.DownloadObjectArgs
import io.minio.ListObjectsArgs
import io.minio.MinioClient
import io.minio.UploadObjectArgs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.GlobalScope
import name.sydalia.think.entity.S3Cfg
import java.io.File
import java.util.UUID

/** The notes' cloud in an S3 bucket. */
class S3CloudService(private val cfg: S3Cfg) : CloudService {

    /**
     * The region is set only when given. Virtual-host style is switched on only when
     * enablePathStyle is false. Requests go through the shared HttpClients client.
     */
    private val client = MinioClient.builder().endpoint(cfg.endpoint).credentials(cfg.accessKeyId, cfg.secretAccessKey)
        .apply { if (cfg.region.isNotBlank()) region(cfg.region) }
        .httpClient(HttpClients.client).build()
        .apply { if (!cfg.enablePathStyle) enableVirtualStyleEndpoint() }

    /** All the objects whose keys start with [prefix]. */
    override suspend fun listFiles(prefix: String): List<RemoteFile> = withContext(Dispatchers.IO) {
        // A recursive listing also returns objects in nested folders under prefix. Each result's
        // get can throw, which ends the listing with that error.
        client.listObjects(ListObjectsArgs.builder().bucket(cfg.bucket).prefix(prefix).recursive(true).build()).map {
            val item = it.get()
            // A missing modification time becomes 0.
            RemoteFile(item.objectName(), item.size(), item.lastModified()?.toInstant()?.toEpochMilli() ?: 0)
        }
    }

    override suspend fun upload(path: String, file: File): String = withContext(Dispatchers.IO) {
        client.uploadObject(UploadObjectArgs.builder().bucket(cfg.bucket).`object`(path).filename(file.path).build())
        // The key returned is the path that was passed in, unchanged.
        path
    }

    override suspend fun download(path: String, file: File) = withContext(Dispatchers.IO) {
        // The target file is deleted first, so a failed download leaves no old copy behind.
        file.delete()
        client.downloadObject(DownloadObjectArgs.builder().bucket(cfg.bucket).`object`(path).filename(file.path).build())
    }

    companion object {
        /** The service of the saved S3 config, or null when none is saved. */
        fun create(): S3CloudService? = CloudSettings().loadS3Config()?.takeIf { it.isValid() }?.let { S3CloudService(it) }
    }
}

/** Uploads the notes' resources to the S3 bucket, under the app's folder: each in a folder of its own, so files of one name stay apart. */
class S3Presenter(private val service: S3CloudService) {

    fun upload(activity: Activity, scope: CoroutineScope, info: UploadInfo, callback: UploadCallback) {
        scope.launch {
            try {
                val file = File(checkNotNull(info.originPath))
                // With work dir notes and a file a.png, the key is notes/resources/<uuid>/a.png,
                // and that key goes to onUploadSuccess. A null originPath throws in checkNotNull
                // and is reported as a failure.
                callback.onUploadSuccess(info, service.upload("${AppSettings.workDir()}/resources/${UUID.randomUUID()}/${file.name}", file))
            } catch (e: Exception) {
                // The error text is the exception's message, or its toString when the message is
                // null.
                callback.onUploadFailed(info, UploadError(e.message ?: e.toString()))
            }
        }
    }
}

object S3Repository {

    /** Lists the app's folder in the bucket: "" when that works, else the error. */
    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun testConnection(cfg: S3Cfg): LiveData<String> {
        val result = MutableLiveData<String>()
        // The result is posted from a background coroutine, so observers get it later on the main
        // thread, not when this returns.
        GlobalScope.launch {
            result.postValue(
                try {
                    // The listing itself is discarded. Only whether the call succeeds matters.
                    S3CloudService(cfg).listFiles("${AppSettings.workDir()}/")
                    ""
                } catch (e: Exception) {
                    e.message ?: e.toString()
                }
            )
        }
        return result
    }

    fun fromSavedConfig(): S3Presenter? = S3CloudService.create()?.let { S3Presenter(it) }
}
