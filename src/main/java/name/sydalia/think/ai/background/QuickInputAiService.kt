/*
 * Runs a batch of AI ability tasks for one block in the background. The companion start method
 * serializes the task list to JSON and sends it in an Intent together with the block id.
 * onStartCommand checks both extras, decodes the list and passes it to the TaskCoordinator built
 * in onCreate, and its completion callback stops the service for that start id. Invalid or empty
 * input stops the service at once.
 */
package name.sydalia.think.ai.background

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import name.sydalia.think.Logger
import name.sydalia.think.JsonHelper
import name.sydalia.think.TaskCoordinator
import name.sydalia.think.TaskNotifier
import com.google.gson.reflect.TypeToken
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.entity.XBlock

/**
 * 快速输入 AI 后台服务
 *
 * 执行流程：
 *  1. Service 启动
 *  2. 解析 AiAbility 任务列表
 *  3. 交由 TaskCoordinator 执行
 *  4. 全部执行完成后 Service 自动停止
 */
class QuickInputAiService : Service() {

    companion object {
        const val REQUEST_CODE = 10001
        const val BLOCK_ID_EXTRA = "block_id"
        const val TASKS_JSON_EXTRA = "tasks_json"

        private val gson = JsonHelper()

        /**
         * Each call issues a separate start request, so onStartCommand runs once per call with its
         * own startId; the tasks travel as one JSON string next to the block id.
         */
        fun start(context: Context, block: XBlock, tasks: List<AiAbility>) {
            val tasksJson: String = gson.toJson(tasks)
            val intent = Intent(context, QuickInputAiService::class.java).apply {
                putExtra(BLOCK_ID_EXTRA, block.blockId)
                putExtra(TASKS_JSON_EXTRA, tasksJson)
            }
            context.startService(intent)
        }
    }

    // 用于声明 List<AiAbility> 的 Type
    private class TaskListToken : TypeToken<List<AiAbility>>(){}

    private lateinit var coordinator: TaskCoordinator
    private lateinit var notifier: TaskNotifier

    private val job = SupervisorJob()
    private val scope = CoroutineScope(job + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
        Logger.tag("QuickInputAiService").info("Service created")

        // 初始化所有依赖
        notifier = TaskNotifier(this)
        // The notifier is created first because the coordinator takes it in its constructor;
        // Android calls onCreate before onStartCommand, so both lateinit fields are set before
        // use.
        coordinator = TaskCoordinator(this, notifier)
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.tag("QuickInputAiService").info("Service destroyed")
        // Cancelling the SupervisorJob cancels every coroutine still running in scope.
        job.cancel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Logger.tag("QuickInputAiService").info("onStartCommand")

        // A null intent and a missing extra both yield 0, which the check below treats as invalid,
        // so a block whose id really is 0 is rejected as well.
        val blockId = intent?.getLongExtra(BLOCK_ID_EXTRA, 0L) ?: 0L
        val tasksJson = intent?.getStringExtra(TASKS_JSON_EXTRA)

        if (blockId == 0L || tasksJson.isNullOrEmpty()) {
            Logger.tag("QuickInputAiService").error("Invalid parameters: blockId=$blockId, tasks=$tasksJson")
            stopSelf()
            return START_NOT_STICKY
        }

        // 解析任务列表
        val tasks: List<AiAbility> = try {
            gson.fromJson(tasksJson, TaskListToken().type)
        } catch (e: Exception) {
            Logger.tag("QuickInputAiService").error("Failed to parse tasks: $tasksJson")
            // A parse failure falls back to an empty list, so it takes the same exit as a JSON
            // array with no tasks, such as "[]".
            emptyList()
        }

        if (tasks.isEmpty()) {
            Logger.tag("QuickInputAiService").error("No tasks to execute")
            stopSelf()
            return START_NOT_STICKY
        }

        // 🔥 使用 TaskCoordinator 执行所有任务
        coordinator.execute(blockId, tasks) { successCount, failureCount ->
            Logger.tag("QuickInputAiService").info("All tasks completed: success=$successCount, failed=$failureCount")
            // The service stops itself only once the coordinator reports that every task is done,
            // and only if no later start came in meanwhile.
            stopSelf(startId)
        }

        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder {
        // Binding clients get a plain Binder that exposes none of this service's methods; all work
        // is driven through start requests.
        return Binder()
    }
}
