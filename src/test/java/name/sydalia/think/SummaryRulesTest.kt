/*
 * Pins down the calculation rules: review ranges and their text, streaks, word counts, tag and
 * link parsing, heatmap levels and how media resources are classified.
 */
package name.sydalia.think

import name.sydalia.base.entity.Record
import name.sydalia.base.entity.Wrap
import name.sydalia.think.data.summary.dayMillis
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.review.ReviewDuration
import name.sydalia.think.entity.review.ReviewRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Date

/** The rules the statistics, the note list and the media library rest on. */
@RunWith(RobolectricTestRunner::class)
class SummaryRulesTest {

    @Test
    fun aReviewRuleGivesItsRangeAndItsText() {
        val rule = ReviewRule()
        // A new rule has no start bound, which means all time.
        assertNull(rule.getStartTime())
        assertEquals("时间：全部时间 标签：全部标签 盒子：不限 ", rule.formatRule())
        rule.mDuration = ReviewDuration.custom
        rule.startDateTime = 1000
        rule.endDateTime = 2000
        rule.mSelectBox.add(Wrap.SelectTag("工作", 1))
        rule.mSelectBox.add(Wrap.SelectTag("生活", 2))
        assertEquals(Date(1000), rule.getStartTime())
        assertEquals(Date(2000), rule.getEndTime())
        // The box names are joined in the order they were added, with a full-width comma.
        assertEquals("时间：自定义 标签：全部标签 盒子：工作，生活 ", rule.formatRule())
    }

    @Test
    fun theStreakRunsToYesterdayWhileTodayHasNoNote() {
        val notes = listOf(1, 2, 4, 9, 40).map { XBlock(content = "字", published = Date(dayMillis(it))) }
        val summary = SummaryViewModel.compute(notes, dayMillis(0)).first
        // The day offsets are 1, 2, 4, 9 and 40. Today (0) is empty, so the run of days 1 and 2
        // gives 2. Days 1, 2 and 4 fall in the week, giving 3. Day 9 adds a fourth for the month,
        // and 40 falls outside both.
        assertEquals(2, summary.continuousDays)
        assertEquals(3, summary.weeklyDays)
        assertEquals(4, summary.monthlyDays)
        // the busiest day is given by its midnight, so its list covers that one day
        assertEquals(Date(dayMillis(40, 0)), SummaryViewModel.compute(listOf(notes[4]), dayMillis(0)).first.maxDayDate)
    }

    @Test
    fun wordsCountEachChineseCharacterAndEachLatinWord() {
        // The four characters 今, 天, 了 and 好 count one each. read, two and books count one each.
        // Spaces and punctuation count nothing, giving 7.
        assertEquals(7, WordCounter.count("今天 read 了 two books，好！"))
        assertEquals(0, WordCounter.count(null))
    }

    @Test
    fun tagsAndLinksAreFoundInText() {
        // "# 标题" with a space is not a tag. The repeated #工作 is returned once, in first-seen
        // order, and the slash stays part of the tag.
        assertEquals(listOf("#工作", "#读书/小说"), MarkdownUtils.parseTags("# 标题\n#工作 和 #读书/小说 #工作"))
        assertEquals(listOf("周报"), MarkdownUtils.parseLinks("见 [[周报]]"))
    }

    @Test
    fun aHeatmapDayIsShadedByItsShareOfTheBusiestDay() {
        val heatmap = HeatmapAdapter(app())
        val level = { count: Int, rate: Float -> heatmap.levelOf(Record().apply { this.count = count; this.rate = rate }) }
        // Count 0 gives level 0; rates 0.05, 0.5 and 1 give levels 1, 3 and 5.
        assertEquals(listOf(0, 1, 3, 5), listOf(level(0, 0f), level(1, 0.05f), level(3, 0.5f), level(6, 1f)))
    }

    @Test
    fun aResourceIsSortedByItsTypeNameOrElseItsMimeType() {
        val json = """[{"src":"/a.jpg"},{"src":"/b.pdf","mimeType":"image/png","resourceType":"attach"},
            {"src":"/c.mp4","mimeType":"video/mp4"},{"src":"/d.m4a","mimeType":"audio/mp4"},{"src":" "}]"""
        val types = MediaViewModel.resourcesOf(XBlock(imageJson = json)).map { it.mediaType }
        // resourceType "attach" beats the image mime type. An entry with neither field set comes
        // out as IMAGE. The blank src is dropped, and text that is not JSON gives an empty list.
        assertEquals(listOf(MediaType.IMAGE, MediaType.ATTACHMENT, MediaType.VIDEO, MediaType.VOICE), types)
        assertEquals(emptyList<MediaItem>(), MediaViewModel.resourcesOf(XBlock(imageJson = "not json")))
    }
}
