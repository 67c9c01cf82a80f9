/*
 * Shows a full-screen style picker in which chip rows, coloured dots, a stepped font slider and
 * three switches edit style settings, while a single demo card below re-renders live. Every chip
 * and switch change goes through applyStyleChange, which stores the value, invalidates caches,
 * notifies the app, refreshes all chip groups and re-renders the preview. The slider instead
 * stores and re-renders on each step and leaves the app-wide font notification to onPause.
 * Selection is read back from the stores on each refresh; only fontModeOverride is kept locally.
 * Rendering runs off the main thread in an activity-owned scope that onDestroy cancels.
 */
package name.sydalia.think.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import com.google.android.material.card.MaterialCardView
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.AnalyticsEvents
import name.sydalia.think.AppServices
import name.sydalia.think.BaseActivity2
import name.sydalia.think.CardMode
import name.sydalia.think.ColorResolver
import name.sydalia.think.DateUtils
import name.sydalia.think.DemoRenderer
import name.sydalia.think.DimenUtils
import name.sydalia.think.FontMode
import name.sydalia.think.HighlighterColor
import name.sydalia.think.Logger
import name.sydalia.think.Prefers
import name.sydalia.think.RenderOptions
import name.sydalia.think.StylePrefs
import name.sydalia.think.TagMode
import name.sydalia.think.TagStyle
import name.sydalia.think.TextProcessor
import name.sydalia.think.ThinkApp
import name.sydalia.think.R
import name.sydalia.think.adapter.card.renderer.AnnotationTipView
import name.sydalia.think.entity.XBlock

/**
 * 全屏样式选择器 + 实时预览。
 */
class StylePickerActivity : BaseActivity2() {

    private lateinit var scrollControls: NestedScrollView
    private lateinit var layoutPreview: LinearLayout
    private lateinit var layoutCardModeChips: LinearLayout
    private lateinit var sliderFont: SeekBar
    private lateinit var layoutFontTicks: LinearLayout
    private lateinit var layoutHighDots: LinearLayout
    private lateinit var layoutTagDots: LinearLayout
    private lateinit var layoutShapeChips: LinearLayout
    private lateinit var rowTagShape: View
    private lateinit var dividerTagShape: View
    private lateinit var switchHighBold: SwitchCompat
    private lateinit var switchCheckedLine: SwitchCompat
    private lateinit var switchComment: SwitchCompat
    private lateinit var flPreviewContainer: FrameLayout

    /**
     * These are views inside the inflated preview card, and they stay null until setupPreview
     * runs, so renderDemo returns early before then.
     */
    private var blockTextView: TextView? = null
    private var contentCard: MaterialCardView? = null
    private var annotationTip: AnnotationTipView? = null
    private var demoBlock: XBlock? = null

    /**
     * Each list pairs a chip view with the enum constant name it selects; the refresh methods
     * compare that name against the stored one.
     */
    private var cardModeItems = emptyList<ChipItem>()
    private var fontModeLabels = emptyList<TextView>()
    /**
     * Holds the last mode picked by dragging; once set, refreshFontModeSelection prefers it over
     * the stored value for the rest of the activity's life.
     */
    private var fontModeOverride: String? = null
    /**
     * Font mode last reported to the app; onPause compares the store against it to decide whether
     * to notify.
     */
    private var currentFontMode: String = FontMode.normal.name
    private var highlighterItems = emptyList<ChipItem>()
    private var tagStyleItems = emptyList<ChipItem>()
    private var tagModeItems = emptyList<ChipItem>()

    private val settings = AppServices.settings()
    private val styleStore = StylePrefs()

    /**
     * Sample text for the preview, passed as RenderOptions content: it has ==-wrapped text, a
     * checked and an unchecked "- [ ]" line, and #-prefixed tags.
     */
    private val demoContent = "周末骑行：周六 6:30 集合，沿滨江路骑到湿地公园。==记得带防晒霜！==\n" +
        "- [x] 检查胎压\n" +
        "- [ ] 打包能量棒\n" +
        "#运动/骑行 #周末计划 #装备"

    /**
     * SupervisorJob keeps one failed render from cancelling the whole scope, so later renders can
     * still launch; renderDemo moves the work itself onto Dispatchers.Default.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The latest preview render, cancelled before each new one so only the newest result reaches
     * the TextView.
     */
    private var renderJob: Job? = null

    /**
     * value is the enum constant's name; the dot refreshes also turn it back into the constant
     * with valueOf.
     */
    private data class ChipItem(val view: TextView, val value: String)

    /**
     * Order matters: bindViews must come first because every setup adds views to the bound
     * layouts, and setupPreview follows the controls and starts the first render.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showHomeAsUp(true, R.string.title_style_picker)
        applyNoStatusBar()
        setContentView(R.layout.activity_style_picker)
        bindViews()

        setupCardModeChips()
        setupFontSlider()
        setupHighlighterChips()
        setupTagStyleChips()
        setupTagModeChips()
        setupSwitches()
        setupPreview()
        limitPreviewHeight()
    }

    override fun onDestroy() {
        // Cancelling the scope stops any render in flight, so no result is applied after the
        // activity is destroyed.
        scope.cancel()
        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // Notifies only when the stored font mode differs from the value last notified (first read
        // in setupFontSlider).
        // Slider moves skip applyStyleChange, so this is where the app hears about a font change.
        if (styleStore.fontMode() != currentFontMode) {
            AppServices.onFontModeChanged()
            // Recording the new value keeps a later pause with no further change from notifying
            // again.
            currentFontMode = styleStore.fontMode()
        }
    }

    private fun bindViews() {
        scrollControls = findViewById(R.id.scrollControls)
        layoutPreview = findViewById(R.id.layoutPreview)
        layoutCardModeChips = findViewById(R.id.layoutCardModeChips)
        sliderFont = findViewById(R.id.sliderFont)
        layoutFontTicks = findViewById(R.id.layoutFontTicks)
        layoutHighDots = findViewById(R.id.layoutHighDots)
        layoutTagDots = findViewById(R.id.layoutTagDots)
        layoutShapeChips = findViewById(R.id.layoutShapeChips)
        rowTagShape = findViewById(R.id.rowTagShape)
        dividerTagShape = findViewById(R.id.dividerTagShape)
        switchHighBold = findViewById(R.id.switchHighBold)
        switchCheckedLine = findViewById(R.id.switchCheckedLine)
        switchComment = findViewById(R.id.switchComment)
        flPreviewContainer = findViewById(R.id.flPreviewContainer)

        // 标签形状行仅在可用时显示
        val showTagShape = AnalyticsEvents.isTagShapeEnabled()
        rowTagShape.visibility = if (showTagShape) View.VISIBLE else View.GONE
        dividerTagShape.visibility = if (showTagShape) View.VISIBLE else View.GONE
    }

    // ---- 卡片样式 ----

    private fun setupCardModeChips() {
        val titles = resources.getStringArray(R.array.cardModeTitle)
        // One chip per CardMode constant, labelled from cardModeTitle by ordinal; a mode whose
        // ordinal lies past the array's end shows its constant name instead, e.g. ordinal 3 with a
        // three-entry array.
        val items = CardMode.values().map { mode ->
            val label = if (titles.indices.contains(mode.ordinal)) titles[mode.ordinal] else mode.name
            val chip = createChipText(label)
            chip.setOnClickListener { onCardModeClick(mode, chip) }
            ChipItem(chip, mode.name)
        }
        cardModeItems = items
        // Selection styling is applied before the chips are attached to the row.
        refreshCardModeSelection()
        items.forEach { layoutCardModeChips.addView(it.view) }
    }

    private fun onCardModeClick(mode: CardMode, view: View) {
        // The store write runs inside applyStyleChange before the cache invalidations, so the
        // re-render that follows sees the new mode.
        applyStyleChange("keyCardMode", mode.name) { styleStore.setCardMode(mode.name) }
    }

    /**
     * Builds an in-memory block with id DEMO_BLOCK_ID, published one day earlier (86400000 ms = 24
     * h) and updated set to the same date, plus one notation with id -101 that annotationTip.bind
     * later receives.
     */
    private fun createDemoBlock(): XBlock = XBlock(DEMO_BLOCK_ID).apply {
        content = demoContent
        published = Date(System.currentTimeMillis() - 86400000L)
        updated = published
        notations = listOf(XBlock(-101L).apply { content = "座椅调低 2cm" })
    }

    // ---- 高亮颜色（圆点色块）----

    private fun setupHighlighterChips() {
        // One unlabelled dot per HighlighterColor; the fill colour and tick are applied in
        // refreshHighlighterSelection.
        highlighterItems = HighlighterColor.values().map { color ->
            val chip = createDotView()
            chip.setOnClickListener { onHighlighterClick(color, chip) }
            ChipItem(chip, color.name)
        }
        refreshHighlighterSelection()
        highlighterItems.forEach { layoutHighDots.addView(it.view) }
    }

    private fun onHighlighterClick(mode: HighlighterColor, view: View) {
        applyStyleChange("keyHighlighterColor", mode.name) { settings.setHighlighterColor(mode) }
    }

    // ---- 标签样式 + 形状 ----

    private fun setupTagModeChips() {
        val keys = resources.getStringArray(R.array.tagMode)
        val titles = resources.getStringArray(R.array.tagModeTitle)
        // Only round and rectangle are offered. Each label is found by locating the name in the
        // tagMode key array and taking the same index in tagModeTitle; a name that is not found
        // gives -1, which falls back to the name.
        val modes = listOf(TagMode.round, TagMode.rectangle)
        val items = modes.map { mode ->
            val idx = keys.indexOf(mode.name)
            val label = if (idx in titles.indices) titles[idx] else mode.name
            val chip = createChipText(label)
            chip.setOnClickListener { onTagModeClick(mode, chip) }
            ChipItem(chip, mode.name)
        }
        tagModeItems = items
        refreshTagModeSelection()
        items.forEach { layoutShapeChips.addView(it.view) }
    }

    private fun onTagModeClick(mode: TagMode, view: View) {
        applyStyleChange("keyTagMode", mode.name) { settings.setTagMode(mode) }
    }

    private fun setupTagStyleChips() {
        // One dot per TagStyle constant, filled with that style's background colour when
        // refreshed.
        tagStyleItems = TagStyle.values().map { style ->
            val chip = createDotView()
            chip.setOnClickListener { onTagStyleClick(style, chip) }
            ChipItem(chip, style.name)
        }
        refreshTagStyleSelection()
        tagStyleItems.forEach { layoutTagDots.addView(it.view) }
    }

    private fun onTagStyleClick(style: TagStyle, view: View) {
        applyStyleChange("keyTagStyle", style.name) { settings.setTagStyle(style) }
    }

    // ---- 字号（离散档位 + 滑块）----

    private fun setupFontSlider() {
        // Read first so onPause has a baseline; otherwise the default normal would be compared
        // against the store.
        currentFontMode = styleStore.fontMode()
        val titles = resources.getStringArray(R.array.fontModeTitle)
        val fontModes = FontMode.values()
        // One equally weighted tick label per title, spread under the slider;
        // refreshFontModeSelection matches label i to FontMode constant i.
        fontModeLabels = titles.map { title ->
            TextView(this).apply {
                text = title
                textSize = 10f
                gravity = Gravity.CENTER
                layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
                setTextColor(ColorResolver.getColor(this@StylePickerActivity, R.color.style_chip_text))
            }
        }
        fontModeLabels.forEach { layoutFontTicks.addView(it) }
        // Progress runs from 0 to size - 1 and indexes FontMode directly; with four modes, max is
        // 3.
        sliderFont.max = fontModes.size - 1
        // An unknown stored name makes indexOfFirst return -1, which is raised to 0, the first
        // mode.
        val idx = fontModes.indexOfFirst { it.name == currentFontMode }.coerceAtLeast(0)
        sliderFont.progress = idx
        sliderFont.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only user drags act; the progress set above happens before this listener is
                // attached.
                if (!fromUser) return
                val mode = fontModes[progress]
                fontModeOverride = mode.name
                refreshFontModeSelection()
                // Each step is stored at once, not only on release, so the preview and the saved
                // value always agree.
                styleStore.setFontMode(mode.name)
                DemoRenderer.instance().invalidate()
                renderDemo()
                Logger.tag(TAG).log("[STYLE] keyFontMode=${mode.name} (preview)")
            }
            override fun onStartTrackingTouch(bar: SeekBar?) {}
            // Logs the final mode on release only once a drag has set fontModeOverride; after the
            // first drag it stays set.
            override fun onStopTrackingTouch(bar: SeekBar?) {
                val mode = fontModeOverride
                if (mode != null) {
                    Logger.tag(TAG).log("[STYLE] keyFontMode=$mode")
                }
            }
        })
        refreshFontModeSelection()
    }

    private fun setupPreview() {
        demoBlock = createDemoBlock()
        // Inflates the normal list item without attaching it, adds it explicitly, then hides the
        // header, title and operator views so the card body and time remain.
        val item = LayoutInflater.from(this).inflate(R.layout.item_view, flPreviewContainer, false)
        flPreviewContainer.addView(item)

        contentCard = item.findViewById(R.id.contentCard)
        item.findViewById<View>(R.id.tvTop).visibility = View.GONE
        item.findViewById<View>(R.id.topDividerLine).visibility = View.GONE
        item.findViewById<View>(R.id.tvTitle).visibility = View.GONE
        item.findViewById<View>(R.id.titleDivideLine).visibility = View.GONE
        item.findViewById<View>(R.id.ivOperator).visibility = View.GONE
        item.findViewById<TextView>(R.id.tvTime).text =
            DateUtils.formatTime(demoBlock!!.published ?: Date())
        annotationTip = item.findViewById(R.id.annotationTipView)
        blockTextView = item.findViewById(R.id.tvBlock)

        // renderDemo passes flPreviewContainer.width as the block width, so it waits for layout
        // when the container has no valid size yet. The one-shot listener removes itself first, so
        // later layouts do not re-render.
        if (ViewCompat.isLaidOut(flPreviewContainer) && !flPreviewContainer.isLayoutRequested) {
            renderDemo()
        } else {
            flPreviewContainer.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int,
                    ol: Int, ot: Int, or_: Int, ob: Int) {
                    v.removeOnLayoutChangeListener(this)
                    renderDemo()
                }
            })
        }
    }

    /** 至多屏幕高度 45%，不拉伸。 */
    private fun limitPreviewHeight() {
        // Only a fixed pixel height above the cap is lowered, because MATCH_PARENT and
        // WRAP_CONTENT are negative constants and pass unchanged; e.g. heightPixels 2400 gives
        // maxH 1080.
        val maxH = (resources.displayMetrics.heightPixels * 0.45f).toInt()
        if (layoutPreview.layoutParams.height > maxH) layoutPreview.layoutParams.height = maxH
    }

    // ---- 开关 ----

    private fun setupSwitches() {
        // Each switch gets its state before its listener is attached, so initialising it does not
        // fire applyStyleChange.
        switchHighBold.isChecked = settings.isHighWithBold()
        switchHighBold.setOnCheckedChangeListener { btn, isChecked ->
            applyStyleChange("keyHighWithBold", isChecked) { settings.setHighWithBold(isChecked) }
        }
        switchCheckedLine.isChecked = settings.isCheckedWithLine()
        switchCheckedLine.setOnCheckedChangeListener { btn, isChecked ->
            applyStyleChange("keyCheckedWithLine", isChecked) { settings.setCheckedWithLine(isChecked) }
        }
        // The checked state maps straight to isCardNotShowComment with no inversion.
        switchComment.isChecked = settings.isCardNotShowComment()
        switchComment.setOnCheckedChangeListener { btn, isChecked ->
            applyStyleChange("keyCardNotShowComment", isChecked) { settings.setCardNotShowComment(isChecked) }
        }
    }

    /**
     * 统一样式变更：更新设置 → 失效缓存 → 刷新选中状态与预览 → 记录日志。
     */
    private fun applyStyleChange(eventKey: String, eventValue: Any, update: () -> Unit) {
        // The update runs first so that the invalidations and notifications below all follow the
        // stored new value.
        update()
        AnalyticsEvents.invalidateStyleCache()
        ThinkApp.notifyStyleChanged()
        DemoRenderer.instance().invalidate()
        // Every chip group is re-read from storage, not just the changed one; the font tick labels
        // are not part of this refresh.
        refreshAllSelections()
        renderDemo()
        AppServices.onStyleChanged()
        Logger.tag(TAG).log("[STYLE] $eventKey=$eventValue")
    }

    /** 刷新所有 chip 选中状态。 */
    private fun refreshAllSelections() {
        refreshCardModeSelection()
        refreshHighlighterSelection()
        refreshTagStyleSelection()
        refreshTagModeSelection()
    }

    private fun renderDemo() {
        // Returns quietly until setupPreview has bound the views and built the demo block.
        val tv = blockTextView ?: return
        val block = demoBlock ?: return

        // Card elevation and top and bottom margins come from DemoRenderer's spec in dp units and
        // are converted to pixels; reassigning layoutParams makes the margin change take effect.
        val spec = DemoRenderer.instance().cardSpec()
        contentCard?.let { card ->
            card.elevation = DimenUtils.toPxFloat(spec.elevation)
            (card.layoutParams as? FrameLayout.LayoutParams)?.let { lp ->
                lp.topMargin = DimenUtils.toPxInt(spec.marginTop)
                lp.bottomMargin = DimenUtils.toPxInt(spec.marginBottom)
                card.layoutParams = lp
            }
        }
        annotationTip?.bind(block)

        // The same sp size sets the body text and is passed as the tag text size.
        val textSp = DemoRenderer.instance().fontSpec().contentSize
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
        val opts = RenderOptions.build {
            content { demoContent }
            uniqueId { DEMO_BLOCK_ID }
            blockViewWidth { flPreviewContainer.width }
            tagTextSize { textSp }
            imageScaleFactor { Prefers.imageScaleFactor() }
            parseInnerLink { true }
            tagUiMode { Prefers.tagUiMode() }
        }
        // Besides the field, any job recorded on the view under tag_render_job is cancelled too,
        // so a render tracked only on the view is also stopped.
        renderJob?.cancel()
        (tv.getTag(R.id.tag_render_job) as? Job)?.cancel()
        renderJob = scope.launch(Dispatchers.Default) {
            val spanned = TextProcessor.render(this@StylePickerActivity, tv, opts)
            // isActive is checked both before and after switching to Main, so a render cancelled
            // in between never overwrites newer text.
            if (isActive) {
                withContext(Dispatchers.Main) {
                    if (isActive) {
                        tv.setText(spanned, TextView.BufferType.SPANNABLE)
                    }
                }
            }
        }
        // Stores the job on the view so the next renderDemo call can find and cancel it.
        tv.setTag(R.id.tag_render_job, renderJob)
    }

    // ---- Chip 视图工具 ----

    private fun createChipText(text: String): TextView = TextView(this).apply {
        // Zero width with weight 1 makes the chips in a row share its width equally.
        layoutParams = LinearLayout.LayoutParams(0, dp(30f)).apply {
            weight = 1f
            marginEnd = dp(5f)
        }
        gravity = Gravity.CENTER
        textSize = 12f
        setText(text)
    }

    private fun createDotView(): TextView = TextView(this).apply {
        layoutParams = LinearLayout.LayoutParams(dp(27f), dp(27f)).apply { marginEnd = dp(9f) }
        gravity = Gravity.CENTER
        textSize = 12f
        setTextColor(Color.parseColor("#99000000"))
    }

    private fun refreshCardModeSelection() {
        val selected = styleStore.cardMode()
        cardModeItems.forEach { it.setChipSelected(it.value == selected) }
    }

    private fun refreshFontModeSelection() {
        // A dragged value wins over the store; before any drag the stored mode is shown.
        val selected = fontModeOverride ?: styleStore.fontMode()
        fontModeLabels.forEachIndexed { i, tv ->
            val isSelected = FontMode.values().getOrNull(i)?.name == selected
            tv.setTextColor(ColorResolver.getColor(this@StylePickerActivity,
                if (isSelected) R.color.main_brand_color else R.color.style_chip_text))
            tv.paint.isFakeBoldText = isSelected
        }
    }

    private fun refreshHighlighterSelection() {
        val selected = settings.highlighterColorName()
        highlighterItems.forEach {
            // valueOf cannot miss here because every value was built from a constant's name.
            val color = HighlighterColor.valueOf(it.value)
            it.view.setDotChip(AnalyticsEvents.highlighterColorOf(color), it.value == selected)
        }
    }

    private fun refreshTagStyleSelection() {
        val selected = settings.tagStyle().name
        tagStyleItems.forEach {
            val style = TagStyle.valueOf(it.value)
            it.view.setDotChip(ColorResolver.getColor(this, style.tagBkColor), it.value == selected)
        }
    }

    private fun refreshTagModeSelection() {
        val selected = settings.tagMode().name
        tagModeItems.forEach { it.setChipSelected(it.value == selected) }
    }

    /**
     * Declared inside the activity so this@StylePickerActivity is available for colour lookup;
     * selected chips get the selected background, white bold text, and others the normal look.
     */
    private fun ChipItem.setChipSelected(selected: Boolean) {
        if (selected) {
            view.setBackgroundResource(R.drawable.style_chip_selected)
            view.setTextColor(Color.WHITE)
            view.paint.isFakeBoldText = true
        } else {
            view.setBackgroundResource(R.drawable.style_chip_normal)
            view.setTextColor(ColorResolver.getColor(this@StylePickerActivity, R.color.style_chip_text))
            view.paint.isFakeBoldText = false
        }
    }

    private fun TextView.setDotChip(color: Int, selected: Boolean) {
        val selColor = ColorResolver.getColor(this@StylePickerActivity, R.color.main_brand_color)
        // A fresh oval is built on every refresh; a selected dot gets a 2.5 dp brand-coloured ring
        // and a tick, while an unselected one gets neither.
        val d = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
            if (selected) setStroke(dp(2.5f), selColor)
        }
        background = d
        text = if (selected) "✓" else ""
    }

    /**
     * Rounds to the nearest pixel: 27 dp at density 2.75 gives 74.25 + 0.5 = 74.75, truncated to
     * 74.
     */
    private fun dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_confirm, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_confirm) {
            // Confirm only closes the screen: each change was stored as it was made, and onPause
            // then runs the font check.
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        private const val TAG = "StylePicker"
        /**
         * Negative id used for the demo block and as the render uniqueId; its notation uses -101.
         */
        private const val DEMO_BLOCK_ID = -100L

        fun launch(context: Context) {
            context.startActivity(Intent(context, StylePickerActivity::class.java))
        }
    }
}
