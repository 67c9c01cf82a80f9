/*
 * Opens the card style picker from the display settings and checks that each choice is saved to
 * the style preferences and drawn on the preview card. The choices cover card mode, highlight
 * colour, tag colour and shape, font size and three switches. The preview text and its spans are
 * built asynchronously. The test therefore waits for text before reading it. It also waits for a
 * strikethrough span, the last visible effect of the switches, before checking the result.
 */
package name.sydalia.think.activity

import android.graphics.Typeface
import android.os.Looper
import android.text.Spanned
import android.text.style.BackgroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.card.MaterialCardView
import name.sydalia.think.ColorResolver
import name.sydalia.think.HighlighterColor
import name.sydalia.think.R
import name.sydalia.think.StylePrefs
import name.sydalia.think.TagMode
import name.sydalia.think.TagSpan
import name.sydalia.think.TagStyle
import name.sydalia.think.adapter.card.renderer.AnnotationTipView
import name.sydalia.think.appPrefs
import name.sydalia.think.clickRow
import name.sydalia.think.home
import name.sydalia.think.startedActivity
import name.sydalia.think.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StylePickerActivityTest {

    @Test
    fun eachChoiceIsSavedAndShownOnThePreviewCard() {
        val home = home()
        SettingUIActivity.start(home)
        val settings = startedActivity<SettingUIActivity>(home)
        shadowOf(Looper.getMainLooper()).idle()
        settings.getFragment()!!.clickRow("keyStylePickerEntry")
        val picker = startedActivity<StylePickerActivity>(settings)
        val text = picker.findViewById<TextView>(R.id.tvBlock)
        waitUntil { text.text.isNotEmpty() }
        val tip = picker.findViewById<AnnotationTipView>(R.id.annotationTipView)
        // The sample note has one annotation, shown as a count plus its text; the comment switch
        // later hides that text.
        assertEquals("1个批注", tip.findViewById<TextView>(R.id.tvAnnotationCount).text)
        assertEquals("座椅调低 2cm", tip.annotationOneView!!.text)

        // Each option row is a LinearLayout of chips, so clicking the child at an index picks that
        // option. Index 1 of the card modes is flat, which brings the card elevation to 0.
        fun chip(row: Int, index: Int) = picker.findViewById<LinearLayout>(row).getChildAt(index).performClick()
        chip(R.id.layoutCardModeChips, 1)
        chip(R.id.layoutHighDots, 2)
        chip(R.id.layoutTagDots, 3)
        chip(R.id.layoutShapeChips, 1)
        val slider = picker.findViewById<SeekBar>(R.id.sliderFont)
        // Calling the listener directly with fromUser true mimics a drag. Progress 3 selects the
        // huge font, drawn at 20 sp, so textSize equals 20 times scaledDensity.
        shadowOf(slider).onSeekBarChangeListener.onProgressChanged(slider, 3, true)
        for (id in listOf(R.id.switchHighBold, R.id.switchCheckedLine, R.id.switchComment)) {
            picker.findViewById<SwitchCompat>(id).performClick()
        }
        waitUntil { (text.text as Spanned).getSpans(0, text.length(), StrikethroughSpan::class.java).isNotEmpty() }

        assertEquals("flat" to "huge", StylePrefs().cardMode() to StylePrefs().fontMode())
        assertEquals(0f, picker.findViewById<MaterialCardView>(R.id.contentCard).cardElevation)
        assertEquals(20f * picker.resources.displayMetrics.scaledDensity, text.textSize)
        val spans = text.text as Spanned
        assertEquals(HighlighterColor.blue.color, spans.getSpans(0, spans.length, BackgroundColorSpan::class.java).single().backgroundColor)
        assertEquals(Typeface.BOLD, spans.getSpans(0, spans.length, StyleSpan::class.java).single().style)
        // The sample contains three tags. Each must use the rectangle shape and the orange tag
        // colour, resolved against the picker's theme.
        val tags = spans.getSpans(0, spans.length, TagSpan::class.java)
        assertEquals(3, tags.size)
        assertTrue(tags.all { it.mode == TagMode.rectangle && it.color == ColorResolver.getColor(picker, TagStyle.orange.tagBkColor) })
        assertEquals(View.GONE, tip.annotationOneView!!.visibility)
        assertTrue(appPrefs().getBoolean("keyHighWithBold", false) && appPrefs().getBoolean("keyCardNotShowComment", false))

        shadowOf(picker).clickMenuItem(R.id.action_confirm)
        assertTrue(picker.isFinishing)
    }
}
