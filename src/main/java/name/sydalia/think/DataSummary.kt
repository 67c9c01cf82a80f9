package name.sydalia.think

import name.sydalia.think.entity.XBlock
import java.util.Date

/**
 * The statistics of all notes. Days are local days; "words" are counted by [WordCounter].
 */
class DataSummary(
    val blockCount: Int,
    val dayCount: Int,
    val wordCount: Int,
    val tagCount: Int,
    val commentCount: Int,
    /** Consecutive days with notes up to today (or up to yesterday, while today has none yet). */
    val continuousDays: Int,
    /** Days with notes among the last 7 and the last 30, today included. */
    val weeklyDays: Int,
    val monthlyDays: Int,
    /** Notes per day with notes. */
    val avgDaily: Double,
    val avgLength: Int,
    /** Share of notes with a title, in percent. */
    val titlePercent: Double,
    val favoriteCount: Int,
    val longestNote: XBlock?,
    val longestLength: Int,
    val shortestNote: XBlock?,
    val shortestLength: Int,
    /** The day (its midnight) with the most words, and those words. */
    val maxDayDate: Date?,
    val maxDayWords: Int,
    /** The day (its midnight) with the most notes, and their number. */
    val maxBlocksDayDate: Date?,
    val maxDayCount: Int
)
