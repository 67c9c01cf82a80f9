/*
 * Turns a day's Record into a coloured cell and, for a day with notes, a click that opens that
 * day's list. levelOf picks the index into the same six colours the legend shows.
 */
package name.sydalia.think

import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import name.sydalia.base.entity.Record
import name.sydalia.think.data.summary.NoteListActivity
import kotlin.math.ceil

/**
 * Makes the day cells of a heatmap: six shades from "no note" to "the busiest day", picked by the
 * day's rate; a day with notes opens the list of that day's notes.
 */
class HeatmapAdapter(private val context: Context) {

    private val levels = intArrayOf(
        R.color.heat_level0, R.color.heat_level1, R.color.heat_level2,
        R.color.heat_level3, R.color.heat_level4, R.color.heat_level5
    )

    fun getLegendColors(): List<Int> = levels.map { ContextCompat.getColor(context, it) }

    /** Shade 0 for an empty day, else 1 to 5 by the share of the busiest day (rounded up). */
    fun levelOf(record: Record): Int =
        if (record.count <= 0) 0 else ceil(record.rate * 5).toInt().coerceIn(1, 5)

    fun createView(record: Record): View = View(context).apply {
        // levelOf always gives 0 to 5. A rate of 0.5 gives ceil(2.5) = 3, a day with notes but a
        // tiny rate still gives 1, and rates above 1 are capped at 5.
        setBackgroundColor(getLegendColors()[levelOf(record)])
    }

    fun bindView(view: View, parent: ViewGroup, record: Record) {
        if (record.count > 0) {
            view.setOnClickListener { NoteListActivity.startForDay(parent.context, record.startTime) }
        }
    }
}
