package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import name.sydalia.think.Logger3
import name.sydalia.think.kw
import name.sydalia.think.uv0

private suspend fun loadDataAndUpdateState(
    context: Context,
    provider: ReviewAppWidgetProvider,
    ids: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    manager: AppWidgetManager
) {
    try {
        val stateManager = WidgetStateManager.getInstance(context)
        val list = provider.dataProvider.loadBlocks()
        // Blocks are loaded once and the same list is saved for every widget id.
        ids.forEach { id ->
            stateManager.saveBlockList(id, list)
        }
        kw.h(uv0.e()) {
            ids.forEach { id ->
                provider.renderWidget(context, manager, id)
            }
        }
    } catch (e: Exception) {
        Logger3.tag("InboxAppWidget").e("loadDataAndUpdate error: ${e.message}")
    } finally {
        // Finish in finally so the broadcast's pending result is released whether loading succeeds
        // or throws.
        pendingResult.finish()
    }
}
