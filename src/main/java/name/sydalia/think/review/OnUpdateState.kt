package name.sydalia.think.review

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import name.sydalia.think.Logger3
import name.sydalia.think.kw
import name.sydalia.think.uv0

private suspend fun onUpdateState(
    context: Context,
    provider: ReviewAppWidgetProvider,
    ids: IntArray,
    pendingResult: BroadcastReceiver.PendingResult,
    appWidgetManager: AppWidgetManager
) {
    try {
        val manager = WidgetStateManager.getInstance(context)
        ids.forEach { id ->
            manager.restoreIfNeeded(id)
            // With no current block the list starts fresh; otherwise the list is refreshed at the
            // same index and advanced once, so each update shows the next block.
            if (manager.getCurrentBlock(id) == null) {
                manager.saveBlockList(id, provider.dataProvider.loadBlocks())
            } else {
                manager.refreshBlockListKeepIndex(id, provider.dataProvider.loadBlocks())
                manager.moveToNext(id)
            }
        }
        // Rendering starts only after every id's state has been saved.
        kw.h(uv0.e()) {
            ids.forEach { id ->
                provider.renderWidget(context, appWidgetManager, id)
            }
        }
    } catch (e: Exception) {
        Logger3.tag("InboxAppWidget").e("onUpdate error: ${e.message}")
    } finally {
        pendingResult.finish()
    }
}
