/*
 * A WorkManager job that, on each run, sends an explicit ActionNext broadcast to each of the three
 * review widget provider classes so every placed review widget advances to its next card. The
 * broadcasts are fire-and-forget: success means they were sent, not that a widget changed. Any
 * exception while sending ends the run as a failure, which WorkManager does not retry.
 */
package name.sydalia.think.review

import android.content.Context
import android.content.Intent

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import name.sydalia.think.Logger

/**
 * 自动切换 Worker
 * 向所有随机复习组件发送下一张切换广播
 */
class WidgetAutoSwitchWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    companion object {
        private const val logTag = "WidgetAutoSwitch"
    }

    override suspend fun doWork(): Result {
        return try {
            // Every review widget size is listed here; a size missing from the list would not
            // auto-switch.
            val allReceiverClasses = listOf(
                ReviewAppWidgetProvider::class.java,
                SmallReviewAppWidget::class.java,
                UltraSmallReviewAppWidget::class.java
            )

            allReceiverClasses.forEach { receiverClass ->
                sendNextBroadcast(receiverClass)
            }

            Logger.tag(logTag).info("[AUTO-SWITCH] doWork: 已发送 ActionNext 给 ${allReceiverClasses.size} 个组件")
            Result.success()
        } catch (e: Exception) {
            Logger.tag(logTag).e("[AUTO-SWITCH] doWork error: ${e.message}")
            Result.failure()
        }
    }

    private fun sendNextBroadcast(receiverClass: Class<*>) {
        // An explicit component intent, so only that provider class receives it.
        val nextIntent = Intent(applicationContext, receiverClass).apply {
            action = ReviewAppWidgetProvider.ActionNext
        }
        applicationContext.sendBroadcast(nextIntent)
    }
}
