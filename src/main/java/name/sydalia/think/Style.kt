/*
 * Defines the display options for note cards and tags, and reads the chosen card and font modes.
 * StylePrefs stores the modes as enum names. DemoRenderer turns those names into CardMode and
 * FontMode once and keeps them until invalidate.
 */
package name.sydalia.think

import android.graphics.Color
import androidx.annotation.ColorRes

/** How a note card sits in the list: its shadow and the space above and below it, in dp. */
enum class CardMode(val elevation: Float, val marginTop: Float, val marginBottom: Float) {
    card(2f, 6f, 6f), flat(0f, 0f, 1f), compact(1f, 3f, 3f)
}

/** The size of a note's text, in sp. */
enum class FontMode(val contentSize: Float) {
    small(14f), normal(16f), large(18f), huge(20f)
}

enum class HighlighterColor(val color: Int) {
    /**
     * Each highlighter colour is an ARGB int parsed from its hex string when the enum is first
     * loaded.
     */
    yellow(Color.parseColor("#FFF176")), green(Color.parseColor("#AED581")),
    blue(Color.parseColor("#81D4FA")), pink(Color.parseColor("#F48FB1"))
}

/** The colour of the tags in a note. */
enum class TagStyle(@ColorRes val tagBkColor: Int) {
    gray(R.color.tag_gray), blue(R.color.tag_blue), green(R.color.tag_green), orange(R.color.tag_orange)
}

/** The shape of the tags in a note. */
enum class TagMode { round, rectangle }

/** The card mode and font mode of the note cards. */
class StylePrefs {
    /**
     * A stored name must match a constant, because DemoRenderer passes it to valueOf.
     */
    fun cardMode(): String = appPrefs().getString(KEY_CARD, null) ?: CardMode.card.name
    fun setCardMode(mode: String) = appPrefs().edit().putString(KEY_CARD, mode).apply()
    fun fontMode(): String = appPrefs().getString(KEY_FONT, null) ?: FontMode.normal.name
    fun setFontMode(mode: String) = appPrefs().edit().putString(KEY_FONT, mode).apply()

    private companion object {
        const val KEY_CARD = "keyCardMode"
        const val KEY_FONT = "keyFontMode"
    }
}

object Prefers {
    /** Images in notes are shown at their own size. */
    fun imageScaleFactor() = 1f

    /**
     * This and isDetailHidden read AppSettings.get on every call, with nothing cached.
     */
    fun tagUiMode(): TagMode = AppSettings.get().tagMode()
}

object AnnotationSettings {
    /** Whether note cards hide the text of their annotations, showing only how many there are. */
    fun isDetailHidden() = AppSettings.get().isCardNotShowComment()
}

/** The card and font sizes of the note cards, read from the settings once until they change. */
class DemoRenderer private constructor() {
    private var card: CardMode? = null
    private var font: FontMode? = null

    /**
     * The first call reads and parses the setting and keeps the result. Later calls return the
     * kept value even after the setting changes, until invalidate. A stored name that is no
     * CardMode makes valueOf throw.
     */
    fun cardSpec(): CardMode = card ?: CardMode.valueOf(StylePrefs().cardMode()).also { card = it }

    fun fontSpec(): FontMode = font ?: FontMode.valueOf(StylePrefs().fontMode()).also { font = it }

    /**
     * Call after setCardMode or setFontMode so the next read picks up the new value.
     */
    fun invalidate() {
        card = null
        font = null
    }

    companion object {
        /**
         * There is one shared instance, so every caller sees the same cached modes.
         */
        private val instance = DemoRenderer()

        fun instance() = instance
    }
}
