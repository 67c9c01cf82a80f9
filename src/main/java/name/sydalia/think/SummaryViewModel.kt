/*
 * Turns the full list of blocks into a statistics summary, a day-by-day heatmap and an image count
 * for the summary screen. refresh loads every block through the repository, runs the pure
 * companion function compute on a background dispatcher, and publishes its three results into
 * LiveData. compute splits top-level notes from comments, buckets notes by the local start of
 * their publish day, and derives every figure from those buckets. Day steps use midnights from the
 * device's Calendar rather than fixed 24-hour jumps, so days of 23 or 25 hours do not shift a note
 * into the wrong bucket.
 */
package name.sydalia.think

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.base.entity.Record
import name.sydalia.think.entity.XBlock
import java.util.Calendar
import java.util.Date

/**
 * Computes the statistics of all notes (top-level notes; comments are counted apart) and the
 * heatmap of every day from the first note to today.
 */
class SummaryViewModel : ViewModel() {

    val summary = MutableLiveData<DataSummary?>()
    val imageCount = MutableLiveData<Int>()
    val records = MutableLiveData<List<Record>>()

    fun refresh() {
        viewModelScope.launch {
            val blocks = App.instance().blockRepository().getAllBlocks()
            // The database read runs on viewModelScope, while the CPU-bound counting of words,
            // tags and media runs on Dispatchers.Default so it does not block the main thread.
            val result = withContext(Dispatchers.Default) { compute(blocks, System.currentTimeMillis()) }
            // summary is assigned last, so an observer woken by it already finds imageCount and
            // records updated from the same run.
            imageCount.value = result.third
            records.value = result.second
            summary.value = result.first
        }
    }

    companion object {
        /**
         * One nominal day in milliseconds, 86,400,000. It is only used with a half-day margin,
         * because real local days can be an hour shorter or longer.
         */
        private const val DAY = 24 * 60 * 60 * 1000L

        /**
         * Floors a timestamp to local midnight in the device's default time zone. Every day key in
         * compute comes from here, so keys can be compared and looked up in the map exactly.
         */
        fun dayStart(millis: Long): Long = Calendar.getInstance().run {
            timeInMillis = millis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            timeInMillis
        }

        /**
         * Stepping back 12 hours from a midnight always lands inside the previous day, even on a
         * 23- or 25-hour day, and flooring then gives that day's midnight.
         */
        private fun previousDay(day: Long): Long = dayStart(day - DAY / 2)

        /** The summary, the heatmap records and the number of images, for the notes at time [now]. */
        fun compute(all: List<XBlock>, now: Long): Triple<DataSummary, List<Record>, Int> {
            // A block whose parentId is null or not positive is a top-level note. All other blocks
            // count only toward commentCount.
            val notes = all.filter { (it.parentId ?: 0L) <= 0 }
            val words = notes.associateWith { WordCounter.count(it.content) }
            // Notes without a publish time are left out of the day buckets, the streak and the
            // heatmap, but they still count in blockCount, wordCount and the other totals.
            val byDay = notes.filter { it.published != null }.groupBy { dayStart(it.published!!.time) }
            val days = byDay.keys.toSortedSet()
            val today = dayStart(now)

            var streak = 0
            // The streak may start yesterday, so a run that has not yet been extended today is
            // still counted. For example, with notes on the two previous days and none today,
            // streak is 2.
            var day = if (today in days) today else previousDay(today)
            while (day in days) {
                streak++
                day = previousDay(day)
            }
            // Counts active days whose midnight is later than today minus (n − 0.5) days. For n =
            // 7 the threshold is 6.5 days back, so today and the six days before it count, and the
            // half day absorbs DST shifts.
            val activeSince = { n: Int -> days.count { it > today - n * DAY + DAY / 2 } }

            // On ties, maxByOrNull and minByOrNull keep the first note in list order. Both are
            // null only when there are no notes.
            val longest = notes.maxByOrNull { words.getValue(it) }
            val shortest = notes.minByOrNull { words.getValue(it) }
            val dayWords = byDay.mapValues { (_, list) -> list.sumOf { words.getValue(it) } }
            val maxWordsDay = dayWords.maxByOrNull { it.value }
            val maxCountDay = byDay.maxByOrNull { it.value.size }
            val wordCount = words.values.sum()

            // Averages guard against empty input. avgLength uses integer division, so 1001 words
            // over 4 notes gives 250. titlePercent is a 0–100 share of notes whose title is not
            // blank.
            val summary = DataSummary(
                blockCount = notes.size,
                dayCount = days.size,
                wordCount = wordCount,
                tagCount = notes.flatMap { MarkdownUtils.parseTags(it.content) }.distinct().size,
                commentCount = all.size - notes.size,
                continuousDays = streak,
                weeklyDays = activeSince(7),
                monthlyDays = activeSince(30),
                avgDaily = if (days.isEmpty()) 0.0 else notes.size.toDouble() / days.size,
                avgLength = if (notes.isEmpty()) 0 else wordCount / notes.size,
                titlePercent = if (notes.isEmpty()) 0.0 else notes.count { !it.title.isNullOrBlank() } * 100.0 / notes.size,
                favoriteCount = notes.count { it.favorite },
                longestNote = longest,
                longestLength = longest?.let { words.getValue(it) } ?: 0,
                shortestNote = shortest,
                shortestLength = shortest?.let { words.getValue(it) } ?: 0,
                maxDayDate = maxWordsDay?.let { Date(it.key) },
                maxDayWords = maxWordsDay?.value ?: 0,
                maxBlocksDayDate = maxCountDay?.let { Date(it.key) },
                maxDayCount = maxCountDay?.value?.size ?: 0
            )

            val records = mutableListOf<Record>()
            val maxCount = maxCountDay?.value?.size ?: 0
            // The heatmap starts at the earliest active day, or at today when there are none, so
            // it always has at least one cell unless every publish day lies after today.
            var cell = days.firstOrNull() ?: today
            while (cell <= today) {
                // Jumping 1.5 days from a midnight and flooring reaches the next midnight whatever
                // the day's length. That midnight is both this cell's endTime and the next cell's
                // start.
                val next = dayStart(cell + DAY + DAY / 2)
                val count = byDay[cell]?.size ?: 0
                records += Record().apply {
                    startTime = cell
                    endTime = next
                    this.count = count
                    // rate scales each day against the busiest day. For example, with a maximum of
                    // 4 notes, a day with 1 note gets 0.25, and with no notes at all every rate is
                    // 0.
                    rate = if (maxCount > 0) count.toFloat() / maxCount else 0f
                }
                cell = next
            }
            // Only resources whose media type is IMAGE are counted, summed over top-level notes
            // only.
            val images = notes.sumOf { note -> MediaViewModel.resourcesOf(note).count { it.mediaType == MediaType.IMAGE } }
            return Triple(summary, records, images)
        }
    }
}
