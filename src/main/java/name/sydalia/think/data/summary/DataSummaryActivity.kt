/*
 * Builds a statistics screen from SummaryViewModel data: view fields are looked up lazily,
 * onCreate sets the layout, shows a "计算中..." title, asks the view model to refresh and then
 * observes three LiveData streams. The summary stream clears the title and fills the counter text
 * views, the image count stream fills one counter on its own, and the records stream rebuilds a
 * heatmap grid with a matching month label row. Click handlers open other screens, and the four
 * note-opening handlers also finish this activity, so returning from them does not come back here.
 */
package name.sydalia.think.data.summary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.GridLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import name.sydalia.base.entity.Record
import name.sydalia.think.BaseActivity
import name.sydalia.think.DataSummary
import name.sydalia.think.HeatmapAdapter
import name.sydalia.think.NumberFormats
import name.sydalia.think.R
import name.sydalia.think.SummaryViewModel
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.medialibrary.MediaLibraryActivity
import java.util.Calendar

class DataSummaryActivity : BaseActivity<SummaryViewModel>() {

    // ---- Views ----

    // 热力图
    private val gridHeatmap by lazy<GridLayout> { findViewById(R.id.gridHeatmap) }
    private val gridMonthLabels by lazy<GridLayout> { findViewById(R.id.gridMonthLabels) }
    private val scrollHeatmap by lazy<HorizontalScrollView> { findViewById(R.id.scrollHeatmap) }
    private val legend0 by lazy<View> { findViewById(R.id.legend0) }
    private val legend1 by lazy<View> { findViewById(R.id.legend1) }
    private val legend2 by lazy<View> { findViewById(R.id.legend2) }
    private val legend3 by lazy<View> { findViewById(R.id.legend3) }
    private val legend4 by lazy<View> { findViewById(R.id.legend4) }
    private val legend5 by lazy<View> { findViewById(R.id.legend5) }

    private val tvContinuousDays by lazy<TextView> { findViewById(R.id.tvContinuousDays) }
    private val tvWeeklyDays by lazy<TextView> { findViewById(R.id.tvWeeklyDays) }
    private val tvMonthlyDays by lazy<TextView> { findViewById(R.id.tvMonthlyDays) }
    private val tvAvgDaily by lazy<TextView> { findViewById(R.id.tvAvgDaily) }
    private val tvViewAllRecords by lazy<TextView> { findViewById(R.id.tvViewAllRecords) }

    // 总览
    private val tvCountBlock by lazy<TextView> { findViewById(R.id.tvCountBlock) }
    private val tvCountDays by lazy<TextView> { findViewById(R.id.tvCountDays) }
    private val tvCountWords by lazy<TextView> { findViewById(R.id.tvCountWords) }
    private val tvCountTags by lazy<TextView> { findViewById(R.id.tvCountTags) }
    private val tvCountImages by lazy<TextView> { findViewById(R.id.tvCountImages) }
    private val commentCount by lazy<TextView> { findViewById(R.id.commentCount) }
    private val llImageCount by lazy<LinearLayout> { findViewById(R.id.llImageCount) }

    // 创作
    private val tvAvgLength by lazy<TextView> { findViewById(R.id.tvAvgLength) }
    private val tvTitlePercent by lazy<TextView> { findViewById(R.id.tvTitlePercent) }
    private val tvFavoriteCount by lazy<TextView> { findViewById(R.id.tvFavoriteCount) }

    // 记录
    private val llLongestNote by lazy<LinearLayout> { findViewById(R.id.llLongestNote) }
    private val tvLongestLength by lazy<TextView> { findViewById(R.id.tvLongestLength) }
    private val llShortestNote by lazy<LinearLayout> { findViewById(R.id.llShortestNote) }
    private val tvShortestLength by lazy<TextView> { findViewById(R.id.tvShortestLength) }
    private val llMaxDayDate by lazy<LinearLayout> { findViewById(R.id.llMaxDayDate) }
    private val tvMaxDayWords by lazy<TextView> { findViewById(R.id.tvMaxDayWords) }
    private val llMaxBlocksDayDate by lazy<LinearLayout> { findViewById(R.id.llMaxBlocksDayDate) }
    private val tvMaxDayCount by lazy<TextView> { findViewById(R.id.tvMaxDayCount) }

    // ---- State ----
    private val heatmapAdapter by lazy { HeatmapAdapter(this) }

    // ---- Lifecycle ----
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setActionBarTitle(true, "数据统计")
        // The view fields are lazy findViewById lookups, so none of them may be touched before
        // this call; every helper below runs after it.
        setContentView(R.layout.activity_data_summary)
        showComputingTitle()

        // refresh is requested before the observers are attached; LiveData hands an observer its
        // current value once it becomes active, so a result that is already set is not lost by
        // this order.
        viewModel()?.refresh()
        observeViewModel()
        bindClickListeners()
        applyLegendColors()
    }

    private fun resetTitle() {
        setTitleText("")
    }

    /**
     * Copies the adapter's legend palette onto the six legend views; if the palette has fewer than
     * six colors, the remaining views keep their layout background, and extra colors are ignored.
     */
    private fun applyLegendColors() {
        val colors = heatmapAdapter.getLegendColors()
        // 图例共 6 档，依次取颜色集中对应下标的颜色
        val legends = listOf(legend0, legend1, legend2, legend3, legend4, legend5)
        legends.forEachIndexed { index, view ->
            if (index < colors.size) {
                view.setBackgroundColor(colors[index])
            }
        }
    }

    private fun showComputingTitle() {
        setTitleText("计算中...")
    }

    private fun bindClickListeners() {
        llImageCount.setOnClickListener { openMediaLibrary() }
        llLongestNote.setOnClickListener { openLongestNote() }
        llMaxBlocksDayDate.setOnClickListener { openMaxCountDayNotes() }
        llMaxDayDate.setOnClickListener { openMaxWordsDayNotes() }
        llShortestNote.setOnClickListener { openShortestNote() }
        tvViewAllRecords.setOnClickListener { openHeatmapYear() }
    }

    private fun openHeatmapYear() {
        HeatmapYearActivity.start(this)
    }

    private fun openMediaLibrary() {
        MediaLibraryActivity.start(this)
    }

    private fun openMaxWordsDayNotes() {
        val record = Record()
        // If no summary or no maxDayDate is available yet, the range starts at the current moment
        // instead of the recorded day.
        val startTime = viewModel()?.summary?.value?.maxDayDate?.time ?: System.currentTimeMillis()
        record.startTime = startTime
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day, added to a Long start, so the list covers
        // exactly 24 hours from startTime; the Record only carries the two times to the call.
        record.endTime = record.startTime + 24 * 60 * 60 * 1000
        NoteListActivity.startWithRange(this, "单日最多字数", record.startTime, record.endTime)
        // This screen closes after launching the list, unlike the media library and year heatmap,
        // which leave it on the back stack.
        finish()
    }

    private fun openMaxCountDayNotes() {
        val record = Record()
        val startTime = viewModel()?.summary?.value?.maxBlocksDayDate?.time ?: System.currentTimeMillis()
        record.startTime = startTime
        record.endTime = record.startTime + 24 * 60 * 60 * 1000
        NoteListActivity.startWithRange(this, "单日最多条数", record.startTime, record.endTime)
        finish()
    }

    private fun openLongestNote() {
        // Does nothing when the summary or its longest note is missing, so taps before computation
        // finishes are ignored.
        val block = viewModel()?.summary?.value?.longestNote ?: return
        NoteDetailActivity.startWithBlock(this, block)
        finish()

    }

    private fun openShortestNote() {
        val block = viewModel()?.summary?.value?.shortestNote ?: return
        NoteDetailActivity.startWithBlock(this, block)
        finish()
    }

    // ---- ViewModel observation ----
    private fun observeViewModel() {
        // Without a view model nothing is observed and the screen keeps its computing title and
        // layout defaults.
        val vm = viewModel() ?: return

        // A null summary is skipped, leaving "计算中..." in the title until a non-null value arrives.
        vm.summary.observe(this) { summary ->
            if (summary != null) {
                // 标题统计完成
                resetTitle()
                bindSummary(summary)
            }
        }

        vm.imageCount.observe(this) { count ->
            tvCountImages.text = count.toString()
        }

        vm.records.observe(this) { records ->
            renderHeatmap(records)
        }
    }

    private fun bindSummary(summary: DataSummary) {
        tvCountBlock.text = summary.blockCount.toString()
        tvCountDays.text = summary.dayCount.toString()
        tvCountTags.text = summary.tagCount.toString()
        tvCountWords.text = NumberFormats.format(summary.wordCount)
        commentCount.text = summary.commentCount.toString()

        tvContinuousDays.text = "${summary.continuousDays}天"
        tvWeeklyDays.text = "${summary.weeklyDays}天"
        tvMonthlyDays.text = "${summary.monthlyDays}天"
        // One decimal place using the default locale, so 2.46 shows as "2.5".
        tvAvgDaily.text = String.format("%.1f", summary.avgDaily)

        // 图片数量由 imageCount 的观察回调单独设置

        tvAvgLength.text = "${summary.avgLength}字"
        tvTitlePercent.text = "${String.format("%.1f", summary.titlePercent)}%"
        tvFavoriteCount.text = summary.favoriteCount.toString()

        tvLongestLength.text = "${summary.longestLength}字"
        tvShortestLength.text = "${summary.shortestLength}字"

        tvMaxDayWords.text = NumberFormats.format(summary.maxDayWords)

        tvMaxDayCount.text = summary.maxDayCount.toString()
    }

    // ---- Heatmap rendering ----
    private fun renderHeatmap(records: List<Record>) {
        gridHeatmap.removeAllViews()
        gridMonthLabels.removeAllViews()

        // With no records both grids stay empty and no scroll is posted.
        if (records.isEmpty()) return

        val density = resources.displayMetrics.density
        // Sizes are dp converted to pixels and truncated, so at density 2.0 a cell is 28px with a
        // 4px margin.
        val cellSize = (14 * density).toInt()
        val cellMargin = (2 * density).toInt()

        // 计算第一条记录的星期偏移
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = records.first().startTime
        val dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) // 1=Sunday, 7=Saturday
        // Maps Calendar's Sunday-first numbering to a Monday-first row: Monday (2) becomes row 0,
        // Wednesday (4) row 2, Sunday (1) row 6.
        val startDayOfWeek = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2

        // Ceiling of (records + leading empty rows) / 7; for example 10 records starting on a
        // Wednesday give (10 + 2 + 6) / 7 = 2 columns.
        val totalWeeks = (records.size + startDayOfWeek + 6) / 7
        gridHeatmap.columnCount = totalWeeks
        gridHeatmap.rowCount = 7

        // The map keeps insertion order, so months are visited left to right when labels are
        // placed.
        val monthPositions = mutableMapOf<String, Int>() // "年-月(0 起)" -> colIndex
        var lastMonthKey = ""

        var currentCol = 0
        var currentRow = startDayOfWeek

        records.forEach { record ->
            calendar.timeInMillis = record.startTime
            val year = calendar.get(Calendar.YEAR)
            val month = calendar.get(Calendar.MONTH)
            val monthKey = "$year-$month"
            // Only a change from the previous record's month marks a new start column, so the
            // stored column is where that month's first record landed.
            if (monthKey != lastMonthKey) {
                monthPositions[monthKey] = currentCol
                lastMonthKey = monthKey
            }

            val view = heatmapAdapter.createView(record)
            heatmapAdapter.bindView(view, gridHeatmap, record)

            val spec = GridLayout.spec(currentRow)
            val colSpec = GridLayout.spec(currentCol)
            val params = GridLayout.LayoutParams(spec, colSpec)
            params.width = cellSize
            params.height = cellSize
            params.setMargins(cellMargin, cellMargin, cellMargin, cellMargin)
            gridHeatmap.addView(view, params)

            // Fills a column top to bottom and wraps to row 0 of the next column after Sunday.
            currentRow++
            if (currentRow >= 7) {
                currentRow = 0
                currentCol++
            }
        }

        // 渲染月份标签
        val monthNames = arrayOf("1月", "2月", "3月", "4月", "5月", "6月", "7月", "8月", "9月", "10月", "11月", "12月")
        // The label grid uses the same column count as the heatmap so labels line up with week
        // columns; with months starting at columns 0, 4 and 9 out of 12, the spans come out as 4,
        // 5 and 3.
        gridMonthLabels.columnCount = totalWeeks
        gridMonthLabels.rowCount = 1

        // 标签 View 的总占位宽度 = 每个 cell 的宽度 + 左右 margin
        val labelWidth = cellSize + cellMargin * 2

        // 每月标签占据该月第一个有效格所在的起始列，跨到下一个月标签（或最后一列）之前
        monthPositions.forEach { (monthKey, colIndex) ->
            val labelSpanCols = (monthPositions.values.firstOrNull { it > colIndex } ?: totalWeeks) - colIndex
            // The key was built as "$year-$month", so the second part is Calendar's 0-based month,
            // and 11 selects "12月".
            val month = monthKey.split("-")[1].toInt() // 已经是 0-index 的 Calendar 月份
            val tv = TextView(this).apply {
                text = monthNames[month] // 使用 0-index 直接访问
                textSize = 9f
                setTextColor(resources.getColor(R.color.colorHint))
            }
            val spec = GridLayout.spec(0)
            val colSpec = GridLayout.spec(colIndex, labelSpanCols)
            val params = GridLayout.LayoutParams(spec, colSpec)
            // Each label spans its month's columns, one cell-width each, so every column keeps the
            // heatmap's width. At density 2, a cell is 28px with a 4px margin, so labelWidth is
            // 36px and a label over four columns is 144px wide.
            params.width = labelWidth * labelSpanCols
            params.height = GridLayout.LayoutParams.WRAP_CONTENT
            gridMonthLabels.addView(tv, params)
        }

        // 滚动到最右侧
        scrollHeatmap.post {
            scrollHeatmap.fullScroll(View.FOCUS_RIGHT)
        }
    }

    // ---- Companion ----
    companion object {
        /**
         * Launches this screen with a plain explicit intent and no extras.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, DataSummaryActivity::class.java))
        }
    }
}
