/*
 * Checks the year heatmap screen with notes in January of the current year and June of the
 * previous year, dated through millis. The archived note is left out of every count, and the
 * totals cover only the year shown. The next button is disabled on the current year, and the
 * previous button is disabled on the earliest year that has notes.
 */
package name.sydalia.think.data.summary

import android.widget.GridLayout
import android.widget.TextView
import name.sydalia.think.R
import name.sydalia.think.home
import name.sydalia.think.insertRow
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class HeatmapYearActivityTest {

    /**
     * Clearing first drops the current seconds and milliseconds, so only the fields set here
     * count. Months are zero-based, so 0 is January and 5 is June.
     */
    private fun millis(year: Int, month: Int, day: Int) = Calendar.getInstance().apply {
        clear()
        set(year, month, day, 9, 0)
    }.timeInMillis

    private fun HeatmapYearActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsAYearOfNotesAndStepsBetweenTheYearsWithNotes() {
        val year = Calendar.getInstance().get(Calendar.YEAR)
        insertRow("block", "content" to "a b", "published" to millis(year, 0, 1))
        insertRow("block", "content" to "c", "published" to millis(year, 0, 2))
        insertRow("block", "content" to "归档", "published" to millis(year, 0, 2), "isArchived" to true)
        insertRow("block", "content" to "去年", "published" to millis(year - 1, 5, 1))

        HeatmapYearActivity.start(home())
        val activity = startedActivity<HeatmapYearActivity>(home())
        // This year has two non-archived notes. The words a, b and c total 3, and January 1 and 2
        // make a 2-day streak.
        waitUntil { activity.text(R.id.tvYearNoteCount) == "2" }
        assertEquals("2", activity.text(R.id.tvYearActiveDays))
        assertEquals("3", activity.text(R.id.tvYearTotalWords))
        assertEquals("2", activity.text(R.id.tvYearMaxStreak))
        // One grid per month, whether or not it has notes.
        assertEquals(12, activity.findViewById<GridLayout>(R.id.gridMonths).childCount)
        assertFalse(activity.findViewById<android.view.View>(R.id.btnNextYear).isEnabled)

        activity.findViewById<android.view.View>(R.id.btnPrevYear).performClick()
        waitUntil { activity.text(R.id.tvYearNoteCount) == "1" }
        // Stepping back shows last year with its single note.
        assertEquals((year - 1).toString(), activity.text(R.id.tvYear))
        assertFalse(activity.findViewById<android.view.View>(R.id.btnPrevYear).isEnabled)
    }
}
