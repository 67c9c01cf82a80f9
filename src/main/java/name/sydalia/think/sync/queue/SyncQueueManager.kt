/*
 * SyncQueueManager keeps a database-backed queue of per-note sync tasks and wraps each call to the
 * queue DAO. Tasks are enqueued as pending with duplicate suppression, dequeued, and then marked
 * done or failed; failures get a backed-off retry time formatted as a UTC string. Extra paths
 * cancel, clean up, reset or recover tasks. Every method except getPendingTasks and
 * observeOutstandingCount catches exceptions, logs them and returns a neutral value such as 0 or
 * an empty list. Callers share one instance through getInstance, and the DAO is looked up again
 * from App on each access.
 */
package name.sydalia.think.sync.queue

import androidx.lifecycle.LiveData
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.pow
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import name.sydalia.think.App
import name.sydalia.think.Logger
import name.sydalia.think.sync.model.SyncEventLog

/**
 * 同步队列管理器。
 */
class SyncQueueManager {

    private val TAG = "NoteSync-Queue"
    /**
     * A getter, not a stored field, so each use fetches the DAO from the App instance's database
     * instead of holding a reference.
     */
    private val dao get() = App.Companion.instance().database().syncQueueDao()

    /**
     * 按优先级出队指定数量的 pending 任务。
     */
    suspend fun dequeue(limit: Int = 10): List<SyncQueueTask> {
        return try {
            // Any DAO error falls through to the catch, so callers cannot tell a failed read from
            // an empty queue.
            val entities = dao.dequeue(limit)
            entities.map { it.toTask() }
        } catch (e: Exception) {
            Logger.tag(TAG).e("出队失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 将同步任务入队。
     * 如果同一 noteId + op 已有 pending 任务，跳过本次入队。
     *
     * @param noteId 笔记 ID
     * @param op 操作类型
     * @param priority 优先级，默认 "P0"
     * @param reason 入队原因
     */
    suspend fun enqueue(noteId: String, op: String, priority: String = "P0", reason: String? = null) {
        try {
            // 去重：同一 noteId 的同种操作，如果已有 pending 任务则跳过
            if (dao.countPendingTasks(noteId, op) > 0) {
                Logger.tag(TAG).d("跳过重复任务: noteId=$noteId, op=$op")
                return
            }

            // New tasks always start at retryCount 0 with status "pending", stamped with the
            // current time.
            val entity = SyncQueueEntity(
                noteId = noteId,
                op = op,
                priority = priority,
                retryCount = 0,
                status = "pending",
                lastEnqueueReason = reason,
                createdAt = Date()
            )
            dao.insert(entity)
            Logger.tag(TAG).d("任务已入队: noteId=$noteId, op=$op, reason=$reason")
        } catch (e: Exception) {
            Logger.tag(TAG).e("入队失败: noteId=$noteId, op=$op, ${e.message}")
            Logger.ErrorLoggerHolder.report("同步任务入队失败: noteId=$noteId, op=$op, error=${e.message}")
        }
    }

    /**
     * 批量入队。
     */
    suspend fun enqueueAll(noteIds: List<String>, op: String, priority: String = "P0", reason: String? = null) {
        // Each ID goes through enqueue on its own, with its own duplicate check and catch, so one
        // failing note does not stop the rest of the list.
        noteIds.forEach { enqueue(it, op, priority, reason) }
    }

    /**
     * 标记任务完成。
     */
    suspend fun markDone(id: Long) {
        try {
            dao.markDone(id)
            Logger.tag(TAG).d("任务已完成: id=$id")
        } catch (e: Exception) {
            Logger.tag(TAG).e("标记完成失败: id=$id, ${e.message}")
        }
    }

    /**
     * 批量标记完成。
     */
    suspend fun markAllDone(ids: List<Long>) {
        // An empty list returns before any DAO call.
        if (ids.isEmpty()) return
        try {
            dao.markAllDone(ids)
            Logger.tag(TAG).d("已标记 ${ids.size} 个任务为完成")
        } catch (e: Exception) {
            Logger.tag(TAG).e("批量标记完成失败: ${e.message}")
        }
    }

    /**
     * 标记任务失败，计算退避时间。
     *
     * @param id 任务 ID
     * @param error 错误信息
     */
    suspend fun markFailed(id: Long, error: String) {
        try {
            // 获取当前重试次数
            val task = dao.getById(id)
            // The next count is the stored count plus one; a missing row (null) is treated as its
            // first failure, giving 1.
            val retryCount = (task?.retryCount ?: 0) + 1
            // The delay grows with the new count: 1 gives about 2 s, 2 gives about 4 s and 3 gives
            // about 8 s, each before jitter.
            val nextRetryAt = calculateNextRetry(retryCount)

            // The literal 3 passed here is the same threshold the when-block below uses to log a
            // task as permanently failed.
            dao.markFailed(id, error, 3, nextRetryAt)

            when {
                // Reaching 3 logs an error and reports it; lower counts only log a warning with
                // the progress, such as 2/3.
                retryCount >= 3 -> {
                    Logger.tag(TAG).e("[QUEUE] 任务永久失败（重试 $retryCount 次）: id=$id, noteId=${task?.noteId}, error=$error")
                    Logger.ErrorLoggerHolder.report("同步任务永久失败: noteId=${task?.noteId}, op=${task?.op}, error=$error")
                }
                else -> {
                    Logger.tag(TAG).w("[QUEUE] 任务标记重试 (${retryCount}/3): id=$id, noteId=${task?.noteId}, error=$error")
                }
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("标记失败异常: id=$id, ${e.message}")
            Logger.ErrorLoggerHolder.report("同步队列标记失败异常: id=$id, error=${e.message}")
        }
    }

    /**
     * 重置任务状态用于重试。
     */
    suspend fun retryFailed(id: Long) {
        try {
            dao.retryTask(id)
            Logger.tag(TAG).d("任务已重置: id=$id")
        } catch (e: Exception) {
            Logger.tag(TAG).e("重置任务失败: id=$id, ${e.message}")
        }
    }

    /**
     * 获取指定数量的 pending 任务。
     */
    suspend fun getPendingTasks(limit: Int = 1000): List<SyncQueueTask> = withContext(Dispatchers.IO) {
        // This call has no catch, so DAO errors propagate to the caller; the work runs on the IO
        // dispatcher.
        dao.getPendingTasks(limit).map { it.toTask() }
    }

    /**
     * 获取 pending 任务数量。
     */
    suspend fun getPendingCount(): Int = try {
        dao.getPendingCount()
    } catch (e: Exception) {
        Logger.tag(TAG).e("获取 pending 数量失败: ${e.message}")
        0
    }

    /**
     * 清理已完成的旧任务，保留最近 N 条。
     */
    suspend fun cleanupDoneTasks(keepRecent: Int = 100) {
        try {
            // The DAO returns the number of deleted rows, and a log line is written only when it
            // is above zero.
            val deleted = dao.cleanupDoneTasks(keepRecent)
            if (deleted > 0) {
                Logger.tag(TAG).d("清理了 $deleted 条旧完成任务（保留 $keepRecent 条）")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("清理完成任务失败: ${e.message}")
        }
    }

    // ── 取消操作 ────────────────────────────────────────────

    /**
     * 按 noteId 取消所有待处理任务。
     *
     * @param noteId 笔记 ID
     * @return 取消的任务数量
     */
    suspend fun cancelPendingTasksByNoteId(noteId: String): Int {
        return try {
            // Returns the number cancelled, or 0 if the DAO throws, so 0 can mean either no tasks
            // or a failure.
            val cancelled = dao.cancelPendingTasksByNoteId(noteId)
            if (cancelled > 0) {
                Logger.tag(TAG).d("已取消笔记 $noteId 的 $cancelled 个待处理任务")
            }
            cancelled
        } catch (e: Exception) {
            Logger.tag(TAG).e("取消任务失败: noteId=$noteId, ${e.message}")
            Logger.ErrorLoggerHolder.report("取消同步任务失败: noteId=$noteId, error=${e.message}")
            0
        }
    }

    /**
     * 按 noteId 列表批量取消所有待处理任务。
     */
    suspend fun cancelPendingTasksByNoteIds(noteIds: List<String>): Int {
        return try {
            val cancelled = dao.cancelPendingTasksByNoteIds(noteIds)
            if (cancelled > 0) {
                // noteIds.size counts the IDs requested, not how many of them actually had pending
                // tasks.
                Logger.tag(TAG).d("已批量取消 ${noteIds.size} 个笔记的 $cancelled 个待处理任务")
            }
            cancelled
        } catch (e: Exception) {
            Logger.tag(TAG).e("批量取消任务失败: ${e.message}")
            0
        }
    }

    // ── 僵尸清理 ────────────────────────────────────────────

    /**
     * 清理超时的僵尸任务。
     *
     * @param timeoutMs 超时时间（默认 10 分钟）
     */
    suspend fun cleanupZombieTasks(timeoutMs: Long = 600_000L) {
        try {
            // With the default 600_000 ms the cutoff is ten minutes ago, and the DAO is given only
            // that date.
            val cutoffDate = Date(System.currentTimeMillis() - timeoutMs)
            val cleaned = dao.cleanupZombieTasks(cutoffDate)
            if (cleaned > 0) {
                // Integer division: 600_000 logs 10 minutes, while a 90_000 ms timeout logs 1.
                Logger.tag(TAG).d("恢复了 $cleaned 个僵尸任务（超时 ${timeoutMs / 60000} 分钟）")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("清理僵尸任务失败: ${e.message}")
        }
    }

    /**
     * 清空所有 pending 任务。
     */
    suspend fun clearAllPending() {
        try {
            val cleared = dao.clearAllPending()
            // Unlike the other methods, this logs even when nothing was cleared.
            Logger.tag(TAG).d("已清空 $cleared 条 pending 任务")
        } catch (e: Exception) {
            Logger.tag(TAG).e("清空任务失败: ${e.message}")
        }
    }

    // ── 失败任务恢复 ────────────────────────────────────────

    /**
     * 获取所有 failed 任务。
     */
    suspend fun getFailedTasks(): List<SyncQueueEntity> {
        return try {
            dao.getFailedTasks()
        } catch (e: Exception) {
            Logger.tag(TAG).e("获取失败任务失败: ${e.message}")
            emptyList()
        }
    }

    /**
     * 获取 failed 任务数量。
     */
    suspend fun getFailedCount(): Int {
        return try {
            dao.getFailedCount()
        } catch (e: Exception) {
            Logger.tag(TAG).e("获取失败数量失败: ${e.message}")
            0
        }
    }

    /**
     * 重置所有 failed 任务为 pending。
     * 手动同步前调用。
     */
    suspend fun resetFailedToPending() {
        try {
            val reset = dao.resetFailedToPending()
            if (reset > 0) {
                Logger.tag(TAG).i("[QUEUE] 手动同步接管: 重置 $reset 个永久失败任务为待处理")
                SyncEventLog.warn(SyncEventLog.Category.SYNC_UPLOAD, "手动同步前重置 $reset 个永久失败任务为待处理")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("重置失败任务失败: ${e.message}")
        }
    }

    /**
     * 将指定笔记的 pending 任务标记为完成。
     */
    suspend fun markDoneByNoteIds(noteIds: List<String>) {
        if (noteIds.isEmpty()) return
        try {
            // Two steps: read the note IDs' pending tasks, then mark exactly those task IDs done;
            // tasks added between the two calls are left untouched.
            val pendingTasks = dao.getPendingTasksByNoteIds(noteIds)
            if (pendingTasks.isEmpty()) return
            val taskIds = pendingTasks.map { it.id }
            dao.markAllDone(taskIds)
            Logger.tag(TAG).d("已标记 ${taskIds.size} 个任务为完成（noteIds: ${noteIds.size}）")
        } catch (e: Exception) {
            Logger.tag(TAG).e("标记完成失败: ${e.message}")
        }
    }

    /**
     * 按笔记清账。
     */
    suspend fun markDoneByNoteId(noteId: String) {
        try {
            // One DAO call whose returned count decides whether anything is logged.
            val cleared = dao.markDoneByNoteId(noteId)
            if (cleared > 0) {
                Logger.tag(TAG).d("[QUEUE] 笔记同步成功清账: noteId=$noteId, 清理 ${cleared} 个任务")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("按笔记清账失败: noteId=$noteId, ${e.message}")
        }
    }

    companion object {
        /**
         * failed 任务超时自愈阈值（毫秒）。
         * 超过此时间的永久失败任务自动恢复为 pending。
         */
        const val STALE_FAILED_THRESHOLD_MS = 24L * 60 * 60 * 1000

        /**
         * Volatile makes the assigned instance visible to other threads; the second null check
         * inside synchronized stops two racing threads from each creating one.
         */
        @Volatile
        private var instance: SyncQueueManager? = null

        fun getInstance(): SyncQueueManager = instance ?: synchronized(this) {
            instance ?: SyncQueueManager().also { instance = it }
        }

        /**
         * 计算下次重试时间。
         * delay = clamp(2^retryCount, 1, 60) * (1 + jitter)，秒。
         * 抖动范围 0~20%。
         */
        internal fun calculateNextRetry(retryCount: Int): String {
            // 2^retryCount truncated and clamped to 1..60: 0 gives 1, 5 gives 32, and 6 or more
            // gives 60 instead of 64.
            val baseSec = 2.0.pow(retryCount).toInt().coerceIn(1, 60)
            // 0~20% 随机抖动
            val jitterFactor = 0.2 * Random.nextFloat()
            // Truncation to Int drops small jitter: base 2 × 0.19 = 0.38 becomes 0, while base 8 ×
            // 0.15 = 1.2 becomes 1, for a 9 s delay.
            val jitter = (baseSec * jitterFactor).toInt()
            val delaySec = baseSec + jitter
            // The seconds are widened to milliseconds with 1000L and added to the current
            // wall-clock time.
            val retryAt = System.currentTimeMillis() + delaySec * 1000L
            return formatRetryTime(retryAt)
        }

        /**
         * 格式化时间戳为 "yyyy-MM-dd HH:mm:ss" 字符串（UTC）。
         */
        internal fun formatRetryTime(timeMillis: Long): String {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe;
            // Locale.US keeps the digits ASCII, and UTC makes the string independent of the
            // device's time zone.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            return sdf.format(Date(timeMillis))
        }
    }

    /**
     * 观察未完成任务数。
     */
    fun observeOutstandingCount(): LiveData<Int> = dao.observeOutstandingCount()

    /**
     * 启动自愈扫描：重置卡死任务。
     *
     * 1. 重置旧格式重试时间的卡死任务
     * 2. 超过 24 小时的永久失败任务重置为 pending
     */
    suspend fun recoverOnStartup(): Unit = withContext(Dispatchers.IO) {
        // Both steps share one try, so an exception in the first step skips the second; the work
        // runs on the IO dispatcher.
        try {
            // 1. 旧格式重试时间
            val normalized = dao.normalizeLegacyRetryTime()
            if (normalized > 0) {
                Logger.tag(TAG).w("[QUEUE] 自愈: 重置 $normalized 个旧格式重试时间的卡死任务")
                SyncEventLog.warn(SyncEventLog.Category.SYNC_UPLOAD, "启动自愈: 重置 $normalized 个旧格式重试时间的卡死任务")
            }

            // 2. 超过 24 小时的永久失败任务重置
            val cutoff = Date(System.currentTimeMillis() - STALE_FAILED_THRESHOLD_MS)
            // The cutoff is now minus 24 hours, so failed tasks whose stored time is older than
            // that are reset by the DAO.
            val staleReset = dao.resetStaleFailed(cutoff)
            if (staleReset > 0) {
                Logger.tag(TAG).w("[QUEUE] 自愈: 重置 $staleReset 个超过 24 小时的永久失败任务")
                SyncEventLog.warn(SyncEventLog.Category.SYNC_UPLOAD, "启动自愈: 重置 $staleReset 个超过 24 小时的永久失败任务为待处理")
            }
        } catch (e: Exception) {
            Logger.tag(TAG).e("[QUEUE] 启动自愈失败: ${e.message}")
        }
    }
}
