/*
 * Shows a year of note activity as twelve month grids of day cells, with yearly totals and a
 * colour legend. onCreate colours the legend from HeatmapAdapter, wires the year buttons and loads
 * the current year. loadYearData reads the year's blocks on the IO dispatcher, counts top-level
 * non-archived ones per local day and builds one Record per day, scaled against the busiest day.
 * On the main thread it fills the totals and calls renderYear, which rebuilds every card and the
 * button states. The listeners, the loader and the renderer all share selectedYear and firstYear,
 * and each load refreshes firstYear from the earliest published record.
 */
package name.sydalia.think.data.summary

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.GridLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.base.entity.Record
import name.sydalia.think.App
import name.sydalia.think.BaseActivity2
import name.sydalia.think.HeatmapAdapter
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ShapeBuilder
import name.sydalia.think.WordCounter
import java.util.Calendar

class HeatmapYearActivity : BaseActivity2() {

    private lateinit var heatmapGenerator: HeatmapAdapter
    /**
     * Only the two year buttons change this, and each change is followed by loadYearData for the
     * new value.
     */
    private var selectedYear = Calendar.getInstance().get(Calendar.YEAR)
    /**
     * Starts equal to the current year, so the previous-year button does nothing until the first
     * load sets firstYear from the earliest record.
     */
    private var firstYear = selectedYear

    private val tvYear by lazy { findViewById<TextView>(R.id.tvYear) }
    private val btnPrevYear by lazy { findViewById<ImageButton>(R.id.btnPrevYear) }
    private val btnNextYear by lazy { findViewById<ImageButton>(R.id.btnNextYear) }
    private val gridMonths by lazy { findViewById<GridLayout>(R.id.gridMonths) }

    private val legend0 by lazy { findViewById<View>(R.id.legend0) }
    private val legend1 by lazy { findViewById<View>(R.id.legend1) }
    private val legend2 by lazy { findViewById<View>(R.id.legend2) }
    private val legend3 by lazy { findViewById<View>(R.id.legend3) }
    private val legend4 by lazy { findViewById<View>(R.id.legend4) }
    private val legend5 by lazy { findViewById<View>(R.id.legend5) }

    private val tvYearNoteCount by lazy { findViewById<TextView>(R.id.tvYearNoteCount) }
    private val tvYearActiveDays by lazy { findViewById<TextView>(R.id.tvYearActiveDays) }
    private val tvYearTotalWords by lazy { findViewById<TextView>(R.id.tvYearTotalWords) }
    private val tvYearMaxStreak by lazy { findViewById<TextView>(R.id.tvYearMaxStreak) }

    companion object {
        /**
         * No extras are passed, so the screen always opens on the current year.
         */
        fun start(context: Context) {
            val intent = Intent(context, HeatmapYearActivity::class.java)
            context.startActivity(intent)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, "记录热力图")
        setContentView(R.layout.activity_heatmap_year)

        // Must be assigned before bindLegendColors and any renderYear call, since both read it.
        heatmapGenerator = HeatmapAdapter(this)

        bindLegendColors()

        setupListeners()
        loadYearData(selectedYear)
    }

    private fun bindLegendColors() {
        val colors = heatmapGenerator.getLegendColors()
        // Views and colours pair by index. If there are fewer than six colours, the remaining
        // views keep their layout background, and colours past the sixth are ignored.
        val legendViews = arrayOf(legend0, legend1, legend2, legend3, legend4, legend5)
        for ((index, view) in legendViews.withIndex()) {
            if (index < colors.size) {
                view.setBackgroundColor(colors[index])
            }
        }
    }

    private fun setupListeners() {
        tvYear.text = selectedYear.toString()

        btnPrevYear.setOnClickListener {
            if (selectedYear > firstYear) {
                selectedYear--
                tvYear.text = selectedYear.toString()
                loadYearData(selectedYear)
            }
        }

        btnNextYear.setOnClickListener {
            // The upper bound is read at click time, so it is always the device's current year.
            val now = Calendar.getInstance()
            val currentYear = now.get(Calendar.YEAR)
            if (selectedYear < currentYear) {
                selectedYear++
                tvYear.text = selectedYear.toString()
                loadYearData(selectedYear)
            }
        }
    }

    private fun loadYearData(year: Int) {
        // Each click starts its own coroutine and earlier ones keep running, so results can arrive
        // out of order; the year check below drops the ones that no longer match.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val calendar = Calendar.getInstance()
                // set(year, month, day, h, m, s) leaves milliseconds untouched, so clear() is what
                // makes startDate exactly local midnight on 1 January.
                calendar.clear()
                calendar.set(year, Calendar.JANUARY, 1, 0, 0, 0)
                val startDate = calendar.time

                // endDate is the first instant of the following year, which gives the range its
                // outer bound.
                calendar.set(year + 1, Calendar.JANUARY, 1, 0, 0, 0)
                val endDate = calendar.time

                val repository = App.getInstance().blockRepository()
                val blocks = repository.getBlocksBetween(startDate, endDate)
                // A block counts as top-level when parentId is null or not positive. These blocks
                // feed the note count, the word total and the day counts.
                val topLevelBlocks = blocks.filter { (it.parentId ?: 0L) <= 0 && !it.isArchived }

                // 查询最早的记录日期，从而确定 firstYear
                val firstPublished = repository.getFirstPublished()
                // firstYear comes from the earliest published record of any year. With no records
                // it becomes the loaded year, which keeps the previous-year button disabled.
                if (firstPublished != null) {
                    calendar.time = firstPublished
                    firstYear = calendar.get(Calendar.YEAR)
                } else {
                    firstYear = year
                }

                // Keys are local-midnight milliseconds, built the same way as the per-day keys
                // below, so the lookups match. Blocks without a published date are skipped here
                // but still count toward the note count and the word total.
                val dayCountMap = mutableMapOf<Long, Int>()
                for (block in topLevelBlocks) {
                    val published = block.published ?: continue
                    calendar.time = published
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val dayStart = calendar.timeInMillis
                    dayCountMap[dayStart] = (dayCountMap[dayStart] ?: 0) + 1
                }

                // The busiest day scales every rate. With a maximum of 4 notes, a day with 1 note
                // gets 0.25. With no notes, every rate is 0, which avoids dividing by zero.
                val maxCount = dayCountMap.values.maxOrNull() ?: 0
                val monthData = mutableMapOf<Int, Map<Long, Record>>()

                for (month in 0 until 12) {
                    // The shared calendar still holds the last block's time, so every field is
                    // reset before the month's length is read.
                    calendar.set(Calendar.YEAR, year)
                    calendar.set(Calendar.MONTH, month)
                    calendar.set(Calendar.DAY_OF_MONTH, 1)
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
                    val dayMap = mutableMapOf<Long, Record>()
                    for (day in 1..daysInMonth) {
                        calendar.set(Calendar.DAY_OF_MONTH, day)
                        val dayStart = calendar.timeInMillis
                        // dayEnd is dayStart plus a fixed 86,400,000 ms.
                        val dayEnd = dayStart + 24 * 60 * 60 * 1000L
                        val count = dayCountMap[dayStart] ?: 0
                        val record = Record()
                        record.startTime = dayStart
                        record.endTime = dayEnd
                        record.count = count
                        record.rate = if (maxCount > 0) count.toFloat() / maxCount else 0f
                        dayMap[dayStart] = record
                    }
                    monthData[month] = dayMap
                }

                // 计算年度统计数据
                val activeDays = dayCountMap.values.count { it > 0 }
                val totalWordsYear = topLevelBlocks.sumOf { WordCounter.count(it.content) }

                // 计算连续记录最长天数
                val maxStreak = longestStreak(dayCountMap.keys.sorted())

                withContext(Dispatchers.Main) {
                    // A load for a year no longer selected, overtaken by a later click, is dropped.
                    if (year != selectedYear) return@withContext
                    tvYearNoteCount.text = topLevelBlocks.size.toString()
                    tvYearActiveDays.text = activeDays.toString()
                    tvYearTotalWords.text = totalWordsYear.toString()
                    tvYearMaxStreak.text = maxStreak.toString()

                    renderYear(year, monthData)
                }
            } catch (e: Exception) {
                // A failure is only logged. The views keep what they showed before, while tvYear
                // already shows the new year.
                Logger.tag("HeatmapYear").e(e, "[HEATMAP] 年度数据加载失败: year=$year")
            }
        }
    }

    /**
     * Lays each month out with rows for Monday through Sunday and one column per week the month
     * touches. Each month becomes a card, and the cards are added to gridMonths.
     */
    private fun renderYear(
        year: Int,
        monthData: Map<Int, Map<Long, Record>>
    ) {
        // Clears the earlier cards so that repeated loads don't stack twelve more each time.
        gridMonths.removeAllViews()
        val density = resources.displayMetrics.density
        // Converts dp to pixels, giving 11 dp cells with a 2 dp margin on every side.
        val cellSize = (11 * density).toInt()
        val cellGap = (2 * density).toInt()
        val cardPadding = (8 * density).toInt()
        val monthMargin = (4 * density).toInt()
        val monthNames = arrayOf("1月", "2月", "3月", "4月", "5月", "6月",
            "7月", "8月", "9月", "10月", "11月", "12月")
        val cal = Calendar.getInstance()

        for (month in 0 until 12) {
            val monthLayout = LinearLayout(this)
            monthLayout.orientation = LinearLayout.VERTICAL
            monthLayout.gravity = Gravity.CENTER_HORIZONTAL
            monthLayout.setPadding(cardPadding, cardPadding, cardPadding, cardPadding)
            val background = ShapeBuilder()
                .cornerRadius(8f)
                .solidColor(R.color.bk_card)
                .build()
            monthLayout.background = background

            val titleView = TextView(this)
            titleView.text = monthNames[month]
            titleView.textSize = 11f
            titleView.setTextColor(titleView.resources.getColor(R.color.colorTextSecond))
            titleView.gravity = Gravity.CENTER
            val titleParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            titleParams.bottomMargin = monthMargin
            titleParams.gravity = Gravity.CENTER_HORIZONTAL
            monthLayout.addView(titleView, titleParams)

            val monthRecords = monthData[month] ?: emptyMap()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, 1)
            cal.set(Calendar.HOUR_OF_DAY, 0)
            cal.set(Calendar.MINUTE, 0)
            cal.set(Calendar.SECOND, 0)
            cal.set(Calendar.MILLISECOND, 0)
            val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
            val firstDayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
            // Maps DAY_OF_WEEK to Monday = 0 through Sunday = 6. For example, a month starting on
            // Wednesday (4) gets offset 2.
            val firstOffset = if (firstDayOfWeek == Calendar.SUNDAY) 6 else firstDayOfWeek - 2
            // Counts how many week columns the month spans. A 31-day month starting on Sunday
            // gives (6 + 31 + 6) / 7 = 6 columns. A 28-day month starting on Monday gives (0 + 28
            // + 6) / 7 = 4.
            val columnCount = (firstOffset + daysInMonth + 6) / 7

            val monthGrid = GridLayout(this)
            monthGrid.columnCount = columnCount
            monthGrid.rowCount = 7

            for (day in 1..daysInMonth) {
                cal.set(Calendar.DAY_OF_MONTH, day)
                val dayStart = cal.timeInMillis
                val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                val row = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2
                // With offset 6, day 1 goes in column 0 (row Sunday) and day 2 in column 1 (row
                // Monday), so each week moves one column to the right.
                val col = (firstOffset + day - 1) / 7

                // A day missing from monthData still gets an empty cell, so the grid never has
                // gaps.
                val record = monthRecords[dayStart] ?: Record().also {
                    it.startTime = dayStart
                    it.endTime = dayStart + 24 * 60 * 60 * 1000L
                    it.count = 0
                    it.rate = 0f
                }

                val cellView = heatmapGenerator.createView(record)
                heatmapGenerator.bindView(cellView, gridMonths, record)
                val lp = GridLayout.LayoutParams(
                    GridLayout.spec(row),
                    GridLayout.spec(col)
                )
                lp.width = cellSize
                lp.height = cellSize
                lp.setMargins(cellGap, cellGap, cellGap, cellGap)
                monthGrid.addView(cellView, lp)
            }

            val gridParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            gridParams.gravity = Gravity.CENTER_HORIZONTAL
            monthLayout.addView(monthGrid, gridParams)

            val monthLp = GridLayout.LayoutParams(
                GridLayout.spec(GridLayout.UNDEFINED, 1f),
                GridLayout.spec(GridLayout.UNDEFINED, 1f)
            )
            // Width 0 with a column weight of 1 makes the cards share the row width equally
            // instead of sizing to their content.
            monthLp.width = 0
            monthLp.height = LinearLayout.LayoutParams.WRAP_CONTENT
            monthLp.setMargins(monthMargin, monthMargin, monthMargin, monthMargin)
            gridMonths.addView(monthLayout, monthLp)
        }

        // 更新前翻/后翻按钮状态
        val cal2 = Calendar.getInstance()
        val currentYear = cal2.get(Calendar.YEAR)
        // Runs after each render, so the states use firstYear as just set by the load. A disabled
        // button is dimmed to 0.3 alpha.
        btnNextYear.isEnabled = selectedYear < currentYear
        btnNextYear.alpha = if (btnNextYear.isEnabled) 1f else 0.3f
        btnPrevYear.isEnabled = selectedYear > firstYear
        btnPrevYear.alpha = if (btnPrevYear.isEnabled) 1f else 0.3f
    }

    /**
     * Expects ascending local-midnight keys with no duplicates and counts runs whose gaps round to
     * one day, so the 23 or 25 hours across a daylight-saving change still count. For example,
     * days 1, 2, 3 and 5 give 3. A single day gives 1, and an empty list gives 0.
     */
    private fun longestStreak(sortedDays: List<Long>): Int {
        if (sortedDays.isEmpty()) return 0
        var maxStreak = 1
        var current = 1
        for (i in 1 until sortedDays.size) {
            if (Math.round((sortedDays[i] - sortedDays[i - 1]) / 86400000.0) == 1L) {
                current++
                if (current > maxStreak) maxStreak = current
            } else {
                current = 1
            }
        }
        return maxStreak
    }
}
