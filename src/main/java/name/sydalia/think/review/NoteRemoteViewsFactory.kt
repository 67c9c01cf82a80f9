/*
 * Supplies the two rows of a note widget's collection view: row 0 shows the current note's title
 * and Markdown-stripped content, and row 1 shows its published time. Each getViewAt call reads the
 * widget's current block fresh from WidgetStateManager, so nothing is cached here and
 * onDataSetChanged has nothing to reload. Colors come from a themed context each time a row is
 * built, so rows follow the active theme.
 */
package name.sydalia.think.review

import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService

import name.sydalia.think.DateUtils
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ThemeHelper
import name.sydalia.think.entity.XBlock

/**
 * 笔记小组件的 RemoteViewsFactory：内容项与时间项
 */
class NoteRemoteViewsFactory(private val context: Context,private val appWidgetId: Int) : RemoteViewsService.RemoteViewsFactory {
    private val TAG = "InboxAppWidget"

    // 数据项数量：1个内容项 + 1个时间项
    override fun getCount(): Int {
        // Fixed at two rows whether or not a block exists; a missing block shows a placeholder
        // instead of shrinking the list.
        return 2
    }

    override fun getItemId(position: Int): Long {
        // Positions serve as ids; with a fixed two-row list they stay stable, matching
        // hasStableIds.
        return position.toLong()
    }

    override fun getLoadingView(): RemoteViews? {
        // Returning null lets the host show its default loading view.
        return null
    }

    override fun getViewAt(position: Int): RemoteViews {
        val widgetManager = WidgetStateManager.getInstance(context)
        // May be null when the widget has no note yet; both row builders handle that case.
        val block = widgetManager.getCurrentBlock(appWidgetId)

        return when (position) {
            0 -> createNoteItemView(block)
            1 -> createTimeItemView(block)
            else -> createTimeItemView(block)
        }
    }

    override fun getViewTypeCount(): Int {
        // Matches the two distinct layouts, note item and time item.
        return 2
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun onCreate() {
        Logger.tag(TAG).debug("NoteRemoteViewsFactory onCreate, widgetId=$appWidgetId")
    }

    override fun onDataSetChanged() {
    }

    override fun onDestroy() {
        Logger.tag(TAG).debug("NoteRemoteViewsFactory onDestroy, widgetId=$appWidgetId")
    }

    /**
     * 创建笔记内容项：标题和内容从上至下显示
     */
    private fun createNoteItemView(block: XBlock?): RemoteViews {
        val noteItemViews = RemoteViews(context.packageName, R.layout.widget_note_item)
        val widgetContext = themedContext()
        val titleTextColor = widgetContext.getColor(R.color.main_text_color)
        val contentTextColor = widgetContext.getColor(R.color.colorTextMain)

        // Without a block the title is hidden and a greyed placeholder text is shown, and no click
        // fill-in intent is set.
        if (block == null) {
            noteItemViews.setTextViewText(R.id.tvTitle, null)
            noteItemViews.setTextViewText(R.id.tvContent, "暂无笔记")
            noteItemViews.setTextColor(R.id.tvContent, widgetContext.getColor(R.color.colorTextSecond))
            noteItemViews.setViewVisibility(R.id.tvTitle, android.view.View.GONE)
        } else {
            // 清理 Markdown 格式
            var content = block.content ?: ""
            // Uses the multi-line form so list, quote and heading line structure survives.
            content = WidgetUtils.cleanMarkdown(content)

            // 设置标题和内容
            noteItemViews.setTextViewText(R.id.tvTitle, block.title)
            noteItemViews.setTextViewText(R.id.tvContent, content)
            noteItemViews.setTextColor(R.id.tvContent, contentTextColor)
            noteItemViews.setTextColor(R.id.tvTitle, titleTextColor)

            // 控制标题可见性：标题为空时隐藏
            if(block.title.isNullOrEmpty()) {
                // Collapses the title view so the content moves up instead of leaving a blank
                // line.
                noteItemViews.setViewVisibility(R.id.tvTitle, android.view.View.GONE)
            }else {
                noteItemViews.setViewVisibility(R.id.tvTitle, android.view.View.VISIBLE)           
            }
            // 设置点击Intent
            noteItemViews.setOnClickFillInIntent(R.id.tvContent, Intent())
        }
        
        return noteItemViews
    }

    /**
     * 创建时间项：显示发布时间
     */
    private fun createTimeItemView(block: XBlock?): RemoteViews {
        val timeItemViews = RemoteViews(context.packageName, R.layout.widget_time_item)
        val widgetContext = themedContext()
        val timeTextColor = widgetContext.getColor(R.color.colorIconShadow)

        timeItemViews.setTextColor(R.id.tvTime, timeTextColor)

        // 设置时间文本
        val timeText = block?.published?.let { DateUtils.formatTime(it) } ?: ""
        // A missing block or published time leaves the time text empty.
        timeItemViews.setTextViewText(R.id.tvTime, timeText)

        return timeItemViews
    }

    private fun themedContext(): Context {
        return ThemeHelper.themed(context)
    }
}
