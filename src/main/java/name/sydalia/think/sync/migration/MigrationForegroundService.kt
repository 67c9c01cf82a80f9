/*
 * Runs a note migration to a cloud backend as a foreground service, driven by start and cancel
 * intents. An ACTION_START intent parses the cloud type and upload mode names, posts an ongoing
 * notification and launches one coroutine that builds a CloudService and hands it to the shared
 * CloudMigrator. Each progress callback from the migrator refreshes the notification, sends a
 * progress broadcast and forwards to the static progressListener. The final result goes to the
 * listener, to a separate dismissible notification and to a completion or failure broadcast.
 * Whatever the outcome, the coroutine then calls migrator.cleanup() and stopSelf(), and onDestroy
 * deletes the ZIP temp files in the cache directory.
 */
package name.sydalia.think.sync.migration

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import name.sydalia.think.CloudConfig
import name.sydalia.think.CloudMigrator
import name.sydalia.think.CloudService
import name.sydalia.think.CloudType
import name.sydalia.think.Logger
import name.sydalia.think.MigrationProgress
import name.sydalia.think.MigrationResult
import name.sydalia.think.R
import name.sydalia.think.S3CloudService
import name.sydalia.think.UploadMode
import name.sydalia.think.WebDavCloudService
import name.sydalia.think.main.MainActivity

class MigrationForegroundService : Service() {

    companion object {
        private const val TAG = "MigrationService"

        const val ACTION_START = "action_start"
        const val ACTION_CANCEL = "action_cancel"
        const val EXTRA_CLOUD_TYPE = "cloud_type"
        const val EXTRA_UPLOAD_MODE = "upload_mode"

        /**
         * Static, so it is shared by every instance of the service; it is read at each callback,
         * so setting or clearing it mid-run affects the next update, and while it is null updates
         * reach only the notification and broadcasts.
         */
        var progressListener: ProgressListener? = null

        interface ProgressListener {
            fun onProgress(progress: MigrationProgress)
            fun onResult(result: MigrationResult)
        }

        /**
         * The ongoing progress notification uses 1001; the finished and failed notifications use
         * NOTIFICATION_ID + 1 (1002) and NOTIFICATION_ID + 2 (1003), so they stay visible after
         * 1001 is cancelled.
         */
        const val NOTIFICATION_ID = 1001
        const val CHANNEL_ID = "migration_channel"
        const val CHANNEL_NAME = "数据迁移"

        const val ACTION_PROGRESS = "name.sydalia.think.migration.PROGRESS"
        const val ACTION_COMPLETE = "name.sydalia.think.migration.COMPLETE"
        const val ACTION_FAILED = "name.sydalia.think.migration.FAILED"

        const val EXTRA_UPLOADED = "uploaded"
        const val EXTRA_TOTAL = "total"
        const val EXTRA_MESSAGE = "message"

        /**
         * These keys share their string values with EXTRA_UPLOADED and EXTRA_MESSAGE, so a
         * receiver reading either name gets the same extra.
         */
        const val RESULT_UPLOADED = "uploaded"
        const val RESULT_FAILED = "failed"
        const val RESULT_MESSAGE = "message"
    }

    /**
     * The SupervisorJob keeps a failing child from cancelling the scope; the scope itself is
     * cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val binder = LocalBinder()
    private val migrator = CloudMigrator.getInstance()

    /**
     * Holds only the latest launch; a second ACTION_START replaces this reference without
     * cancelling the earlier job.
     */
    private var migrationJob: Job? = null
    private lateinit var notificationManager: NotificationManager

    inner class LocalBinder : Binder() {
        fun getService(): MigrationForegroundService = this@MigrationForegroundService
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        createNotificationChannel()
        Logger.tag(TAG).d("MigrationForegroundService 创建")
    }

    /**
     * Cancelling the job and the scope here covers destruction by the system as well as the
     * stopSelf calls made after a run ends.
     */
    override fun onDestroy() {
        super.onDestroy()
        migrationJob?.cancel()
        scope.cancel()
        deleteTempFiles()
        Logger.tag(TAG).d("MigrationForegroundService 销毁")
    }

    /**
     * A null intent or an unknown action does nothing, and an ACTION_START without a cloud type
     * extra is ignored, so no foreground notification is posted for it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                val cloudType = intent.getStringExtra(EXTRA_CLOUD_TYPE)
                val uploadModeStr = intent.getStringExtra(EXTRA_UPLOAD_MODE)
                if (cloudType != null) {
                    startMigration(cloudType, uploadModeStr)
                }
            }
            ACTION_CANCEL -> cancelMigration()
        }
        return START_NOT_STICKY  // 被系统杀死后不自动重启
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    /**
     * 启动迁移
     */
    private fun startMigration(cloudTypeStr: String, uploadModeStr: String?) {
        // 解析上传模式，默认使用 ZIP_BATCH
        val uploadMode = try {
            // A null mode falls back to ZIP_BATCH through the elvis operator; an unknown name
            // makes valueOf throw IllegalArgumentException, which the catch also maps to
            // ZIP_BATCH.
            uploadModeStr?.let { UploadMode.valueOf(it) } ?: UploadMode.ZIP_BATCH
        } catch (e: Exception) {
            Logger.tag(TAG).w("无效的上传模式: $uploadModeStr，使用默认 ZIP_BATCH")
            UploadMode.ZIP_BATCH
        }

        Logger.tag(TAG).d("开始后台迁移: 云类型=$cloudTypeStr, 上传方式=$uploadMode")

        // 创建前台通知
        startForeground(NOTIFICATION_ID, buildNotification(
            "正在准备迁移...（${if (uploadMode == UploadMode.ZIP_BATCH) "ZIP 批量上传" else "单文件上传"}）", 0, 0
        ))

        // 启动迁移任务
        migrationJob = scope.launch {
            // An unknown cloud type name makes valueOf throw here; the general catch below turns
            // that into a failure result, notification and broadcast.
            try {
                // 创建云服务
                val cloudType = CloudType.valueOf(cloudTypeStr)
                val cloudService = createCloudService(cloudType)

                if (cloudService != null) {
                    // 根据上传模式选择迁移方式
                    val result = when (uploadMode) {
                        UploadMode.ZIP_BATCH -> {
                            Logger.tag(TAG).d("使用 ZIP 批量上传模式")
                            // Both modes pass the same callback body, so the notification, the
                            // progress broadcast and the listener all see the same
                            // MigrationProgress values.
                            migrator.migrateByZipBatch(cloudService) { progress ->
                                showProgressNotification(progress)
                                progressListener?.onProgress(progress)
                            }
                        }
                        UploadMode.SINGLE_FILE -> {
                            Logger.tag(TAG).d("使用单文件上传模式")
                            migrator.migrateBySingleFile(cloudService) { progress ->
                                showProgressNotification(progress)
                                progressListener?.onProgress(progress)
                            }
                        }
                    }

                    // The listener hears the result first; the completion notification then drops
                    // foreground state, and the broadcast goes out last.
                    progressListener?.onResult(result)
                    showCompleteNotification(result.uploaded, result.failed)
                    sendCompleteBroadcast(result.uploaded, result.failed)
                    Logger.tag(TAG).d("后台迁移完成: ${result.message}")
                } else {
                    val msg = "云服务配置无效"
                    showErrorNotification(msg)
                    sendFailedBroadcast(msg)
                    progressListener?.onResult(MigrationResult.failure("云服务配置无效"))
                    stopSelf()  // 错误时也需要停止 Service
                }
            } catch (e: CancellationException) {
                // A user cancel is no failure: cancelMigration has already cleared the notification.
                throw e
            } catch (e: Exception) {
                Logger.tag(TAG).e("后台迁移失败: ${e.message}")
                progressListener?.onResult(MigrationResult.failure(e.message ?: "迁移失败"))
                showErrorNotification(e.message ?: "迁移失败")
                sendFailedBroadcast(e.message ?: "迁移失败")
            } finally {
                // 迁移完成（无论成功还是失败），清理并停止 Service
                migrator.cleanup()
                // Runs after success, failure and cancellation alike; stopping the service leads
                // to onDestroy, which deletes the temporary files.
                stopSelf()
            }
        }
    }

    /**
     * 取消迁移
     */
    private fun cancelMigration() {
        // Cancelling the job also makes its finally block run cleanup and stopSelf; this method
        // stops the service directly as well, so the notification disappears without waiting for
        // the coroutine to unwind.
        migrationJob?.cancel()
        migrationJob = null
        notificationManager.cancel(NOTIFICATION_ID)
        stopForeground(true)
        stopSelf()
        Logger.tag(TAG).d("后台迁移已取消")
    }

    /**
     * 删除临时文件和目录
     */
    private fun deleteTempFiles() {
        try {
            val cacheDir = applicationContext.cacheDir
            // listFiles returns null when the cache directory cannot be listed, in which case
            // nothing is deleted; only names that start with backup-batch- and end with .zip
            // match.
            cacheDir.listFiles()?.filter {
                it.name.startsWith("backup-batch-") && it.name.endsWith(".zip")
            }?.forEach { file ->
                file.delete()
                Logger.tag(TAG).d("清理临时 ZIP: ${file.name}")
            }
            val batchDir = File(cacheDir, "zip_batch")
            if (batchDir.exists()) {
                // Removes the directory together with everything inside it.
                batchDir.deleteRecursively()
                Logger.tag(TAG).d("清理临时目录: zip_batch")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("清理临时文件失败: ${e.message}")
        }
    }

    /**
     * 创建云服务实例
     */
    private fun createCloudService(cloudType: CloudType): CloudService? {
        // Returns null both for a WebDAV config that is missing or has an empty address and for
        // any exception thrown while building a service, so the caller reports all of these as an
        // invalid configuration.
        return try {
            when (cloudType) {
                CloudType.WebDAV -> {
                    val config = CloudConfig().loadWebDavCfg()
                    if (config != null && config.address.isNotEmpty()) WebDavCloudService() else null
                }
                CloudType.S3 -> S3CloudService.create()
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("创建云服务失败: ${e.message}")
            null
        }
    }

    /**
     * 构建通知
     */
    private fun buildNotification(content: String, progress: Int, max: Int): Notification {
        val intent = Intent(this, MainActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        // Tapping the notification brings MainActivity to the front, and CLEAR_TOP drops any
        // activities above it; FLAG_UPDATE_CURRENT refreshes the one PendingIntent kept under
        // request code 0 on each rebuild.
        val pendingIntent = PendingIntent.getActivity(
            this, 0, intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("正在迁移数据到云端")
            .setContentText(content)
            .setSmallIcon(R.drawable.ic_notifications_black_24dp)
            .setContentIntent(pendingIntent)
            .setOngoing(true)  // 常驻通知
            .setAutoCancel(false)
            // The cancel button stops the upload through ACTION_CANCEL.
            .addAction(0, "取消", PendingIntent.getService(
                this, 1, Intent(this, MigrationForegroundService::class.java).setAction(ACTION_CANCEL), PendingIntent.FLAG_IMMUTABLE
            ))

        // Before the migrator reports a total, max is 0 and the bar is indeterminate; with 3
        // uploaded out of 8 the bar shows 3 of 8.
        if (max > 0) {
            builder.setProgress(max, progress, false)
        } else {
            builder.setProgress(100, 0, true)
        }

        return builder.build()
    }

    /**
     * 创建通知渠道
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions NotificationCompat
        // ignores the CHANNEL_ID passed to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW).apply {
                description = "显示数据迁移进度"
                setShowBadge(false)
                setSound(null, null)  // 无声音
            }
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * 显示进度通知
     */
    private fun showProgressNotification(progress: MigrationProgress) {
        // Integer division: 3 uploaded out of 8 gives 300 / 8 = 37 percent, and a total of 0
        // yields 0 percent rather than dividing by zero.
        val percent = if (progress.total > 0) (progress.uploaded * 100 / progress.total) else 0
        val msg = "正在上传：${progress.currentFile} ($percent%)"
        val notification = buildNotification(msg, progress.uploaded, progress.total)
        notificationManager.notify(NOTIFICATION_ID, notification)
        sendProgressBroadcast(progress.uploaded, progress.total, msg)
    }

    /**
     * 显示完成通知
     */
    private fun showCompleteNotification(uploaded: Int, failed: Int) {
        // stopForeground(false) leaves the ongoing notification posted, so it is cancelled
        // explicitly, and a dismissible summary is shown under ID 1002.
        stopForeground(false)
        notificationManager.cancel(NOTIFICATION_ID)

        val msg = if (failed == 0) "✅ 迁移完成！成功上传 $uploaded 条笔记" else "⚠ 迁移完成：成功 $uploaded 条，失败 $failed 条"
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("数据迁移完成")
            .setContentText(msg)
            .setSmallIcon(R.drawable.ic_notifications_black_24dp)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

        notificationManager.notify(NOTIFICATION_ID + 1, notification)
    }

    /**
     * 显示错误通知
     */
    private fun showErrorNotification(error: String) {
        // Same teardown as the completion path, but the dismissible notice uses ID 1003, so a
        // failure notice does not replace an earlier completion notice.
        stopForeground(false)
        notificationManager.cancel(NOTIFICATION_ID)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("数据迁移失败")
            .setContentText("错误：$error")
            .setSmallIcon(R.drawable.ic_notifications_black_24dp)
            .setAutoCancel(true)
            .setOngoing(false)
            .build()

        notificationManager.notify(NOTIFICATION_ID + 2, notification)
    }

    /**
     * 发送完成广播
     */
    private fun sendCompleteBroadcast(uploaded: Int, failed: Int) {
        // The message extra is a short status taken from failed: zero failures gives the success
        // text, and any failures give the partial-failure text.
        val intent = Intent(ACTION_COMPLETE)
        intent.putExtra(RESULT_UPLOADED, uploaded)
        intent.putExtra(RESULT_FAILED, failed)
        intent.putExtra(RESULT_MESSAGE, if (failed == 0) "成功" else "部分失败")
        sendBroadcast(intent)
    }

    /**
     * 发送失败广播
     */
    private fun sendFailedBroadcast(message: String) {
        // The error text goes under EXTRA_MESSAGE, the same key that progress broadcasts use, but
        // with the ACTION_FAILED action.
        val intent = Intent(ACTION_FAILED)
        intent.putExtra(EXTRA_MESSAGE, message)
        sendBroadcast(intent)
    }

    /**
     * 发送进度广播
     */
    private fun sendProgressBroadcast(uploaded: Int, total: Int, message: String) {
        // Sent on every progress callback right after the notification update; the message is the
        // same text the notification shows.
        val intent = Intent(ACTION_PROGRESS)
        intent.putExtra(EXTRA_UPLOADED, uploaded)
        intent.putExtra(EXTRA_TOTAL, total)
        intent.putExtra(EXTRA_MESSAGE, message)
        sendBroadcast(intent)
    }
}
