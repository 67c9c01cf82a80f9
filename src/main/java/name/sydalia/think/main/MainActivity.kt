/*
 * Runs the launcher screen around two view models: vmMain holds the note list, the selection and
 * several one-shot event LiveData, and vmInputNormal turns the editor into a block to save.
 * onCreate builds the views, list and observers, restores the newest history entry as a draft, and
 * registers a receiver for app broadcasts that onDestroy unregisters. Clicks and menu items call
 * into the view models or start other screens, and the LiveData then drive the list, the selection
 * bar and navigation. Event LiveData are set back to null once handled, so a value redelivered to
 * a new observer is not acted on twice.
 */
package name.sydalia.think.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import io.github.mthli.knife.KnifeText
import kotlinx.coroutines.launch
import name.sydalia.base.entity.Wrap
import name.sydalia.think.ActionHub
import name.sydalia.think.App
import name.sydalia.think.AppHolder
import name.sydalia.think.AppServices
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseQuickAdapter
import name.sydalia.think.BaseViewHolder
import name.sydalia.think.BroadcastActions
import name.sydalia.think.ClickMode
import name.sydalia.think.DemoRenderer
import name.sydalia.think.DialogUtils
import name.sydalia.think.DimenUtils
import name.sydalia.think.DraftManager
import name.sydalia.think.Logger
import name.sydalia.think.MainViewModel
import name.sydalia.think.MarkdownUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.Prefers
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.RenderOptions
import name.sydalia.think.SyncMode
import name.sydalia.think.SyncService
import name.sydalia.think.TagNames
import name.sydalia.think.TextProcessor
import name.sydalia.think.TipFragment
import name.sydalia.think.ToastUtils
import name.sydalia.think.activity.NoteDetailActivity
import name.sydalia.think.data.summary.NoteListActivity
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.review.ReviewRule
import name.sydalia.think.main.input.HistoryRepositoryFactory
import name.sydalia.think.main.input.InputVM
import name.sydalia.think.main.input.QuickInputActivity
import name.sydalia.think.main.input.prepareBlock
import name.sydalia.think.main.input.restoreDraft
import name.sydalia.think.main.input.tag.TagSelectActivity
import name.sydalia.think.main.menu.MoreFunctionActivity
import name.sydalia.think.main.top.BoxManagerActivity
import name.sydalia.think.merge.MergeActivity

/**
 * The launcher screen: the editor that writes a note, the notes (the history list; a long press selects
 * notes for tags or a box), the entries of AI settings, Labs and PRO, and a menu of the rest.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Public and set in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var vmMain: MainViewModel
    lateinit var vmInputNormal: InputVM
    private lateinit var etTitle: EditText
    private lateinit var etInput: KnifeText
    private lateinit var adapter: BaseQuickAdapter<XBlock>

    /** The notes selected on the page. */
    class PageSelection(val blocks: List<XBlock>?)

    /** What the rest of the app announces to the screen: a changed note or refreshHome reloads the notes, a new hint shows. */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) =
            if (intent.action == AppHolder.customInputAction()) showInputHint() else vmMain.loadNotes()
    }

    /**
     * Order matters here: the view models exist before the listeners and observers that read them,
     * setupList creates the adapter before observe uses it, and the receiver is registered last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        vmMain = ViewModelProvider(this)[MainViewModel::class.java]
        vmInputNormal = ViewModelProvider(this)[InputVM::class.java]
        // Hands this screen's main view model to ActionHub so code outside the activity reaches
        // the same instance; each recreation of the activity replaces it.
        ActionHub.mainViewModel = vmMain
        etTitle = findViewById(R.id.etTitle)
        etInput = findViewById(R.id.etInput)
        intent.getStringExtra("string")?.let { etInput.setText(it) }
        findViewById<View>(R.id.btnSend).setOnClickListener { send() }
        findViewById<View>(R.id.tvAiSetting).setOnClickListener(AiSettingClickListener(this))
        findViewById<View>(R.id.tvLabs).setOnClickListener(OpenLabsClickListener(this))
        findViewById<View>(R.id.tvPro).setOnClickListener(OpenPayClickListener(this))
        findViewById<Button>(R.id.btnSelectTag).setOnClickListener {
            TagSelectActivity.start(this, emptyList(), TagSelectActivity.fromSelectTagPatch)
        }
        findViewById<Button>(R.id.btnSelectBox).setOnClickListener {
            lifecycleScope.launch {
                // Boxes are found by loading every tag and keeping those with isBox; the panel
                // gets the current selection, or an empty list when there is none.
                val boxes = App.database.tagDao().all().filter { it.isBox }
                showBoxPanel(this@MainActivity, boxes, vmMain.selection.value.orEmpty())
            }
        }
        setupList()
        observe()
        showInputHint()
        // Only the newest history entry is restored, as a draft built from its content; an empty
        // history restores nothing.
        lifecycleScope.launch { HistoryRepositoryFactory().latest()?.let { vmInputNormal.restoreDraft(it, XBlock(content = it.content)) } }
        val filter = IntentFilter(BroadcastActions.blockUpdatedAction).apply {
            addAction(AppHolder.customInputAction())
            addAction(AppServices.REFRESH_HOME)
        }
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out of this receiver.
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** The editor's hint: the one saved in the style settings, or the default one. */
    private fun showInputHint() {
        // Runs at start and again on each custom-input broadcast; a null or empty saved hint falls
        // back to hint_input.
        etInput.hint = AppHolder.settings().getCustomInputHint().takeUnless { it.isNullOrEmpty() } ?: getString(R.string.hint_input)
    }

    override fun onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate, so no
        // broadcast reaches a destroyed activity.
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Notes reload every time the screen comes back, besides the reloads the receiver
        // triggers.
        vmMain.loadNotes()
    }

    /** Leaving the screen keeps the unsent text as the draft that comes back next time. */
    override fun onPause() {
        super.onPause()
        // Only the editor text is kept; the title field is not part of the draft.
        DraftManager(this).save(etInput.content)
    }

    private fun setupList() {
        adapter = object : BaseQuickAdapter<XBlock>(this, R.layout.item_main_note) {
            override fun convert(helper: BaseViewHolder?, item: XBlock?, position: Int) {
                // A null holder or item leaves the row as it is.
                val holder = helper ?: return
                val block = item ?: return
                drawNote(holder, block)
                // Selection is matched by blockId, so a reloaded copy of a selected note still
                // shows as activated.
                holder.itemView.isActivated = vmMain.selection.value.orEmpty().any { it.blockId == block.blockId }
                holder.itemView.setOnClickListener { HistoryBlockListener(this@MainActivity)(block) }
                holder.itemView.setOnLongClickListener {
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    vmMain.toggleSelection(block)
                    true
                }
                val tags = holder.getView<LinearLayout>(R.id.llTags)
                // Rows are recycled, so the previous note's tag views are removed before this
                // note's tags are added.
                tags.removeAllViews()
                MarkdownUtils.parseTags(block.content).forEach { tag ->
                    tags.addView(TextView(this@MainActivity).apply {
                        text = tag
                        setPadding(0, 0, 16, 0)
                        // A click builds an unsaved XTag from the text without its leading '#', so
                        // "#work" becomes a tag named "work".
                        setOnClickListener { TagNoteHandler(vmMain, this@MainActivity)(XTag(name = tag.removePrefix("#"))) }
                    })
                }
                // A voice task whose state starts with "failed", such as "failed_polish", shows
                // the retry button; a note without a voice task never does.
                val failed = block.extraInfo.voiceTask?.state?.startsWith("failed") == true
                holder.setVisible(R.id.tvRetry, failed)
                // The retry listener is set on every bind, even while the button is hidden, and
                // the dialog is keyed by the note's noteId.
                holder.setOnClickListener(R.id.tvRetry) { lifecycleScope.launch { showVoiceRetryDialog(block.noteId) } }
            }
        }
        findViewById<RecyclerView>(R.id.rvHistory).let {
            it.layoutManager = LinearLayoutManager(this)
            it.adapter = adapter
        }
    }

    /** Draws a note's row as the style picker draws its preview: the card and font of the style, the rendered text. */
    private fun drawNote(holder: BaseViewHolder, block: XBlock) {
        // Elevation and vertical margins follow the current style's card spec, converted to pixels
        // by DimenUtils.
        val spec = DemoRenderer.instance().cardSpec()
        holder.itemView.elevation = DimenUtils.toPxFloat(spec.elevation)
        // The cast relies on RecyclerView children having RecyclerView.LayoutParams, which extend
        // MarginLayoutParams.
        holder.itemView.layoutParams = (holder.itemView.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = DimenUtils.toPxInt(spec.marginTop)
            bottomMargin = DimenUtils.toPxInt(spec.marginBottom)
        }
        val tv = holder.getView<TextView>(R.id.tvContent)
        val textSp = DemoRenderer.instance().fontSpec().contentSize
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp)
        val opts = RenderOptions.build {
            content { block.content.orEmpty() }
            uniqueId { block.blockId }
            // The width is read at bind time and is 0 while the view has not been laid out yet.
            blockViewWidth { tv.width }
            tagTextSize { textSp }
            imageScaleFactor { Prefers.imageScaleFactor() }
            parseInnerLink { true }
            tagUiMode { Prefers.tagUiMode() }
        }
        // SPANNABLE stores the text as a Spannable, so the spans from TextProcessor stay attached.
        tv.setText(TextProcessor.render(this, tv, opts), TextView.BufferType.SPANNABLE)
    }

    private fun observe() {
        vmMain.notes.observe(this) { adapter.setNewData(it) }
        vmMain.selection.observe(this) { selected ->
            findViewById<View>(R.id.llSelection).visibility = if (selected.isEmpty()) View.GONE else View.VISIBLE
            findViewById<TextView>(R.id.tvSelected).text = getString(R.string.selected_count, selected.size)
            // Every row is redrawn so each one's activated state follows the new selection, and
            // the bar is hidden when the selection is empty.
            adapter.notifyDataSetChanged()
        }
        vmInputNormal.events.observe(this) { etInput.setText(it.content) }
        vmInputNormal.blockEvents.observe(this) { event ->
            vmMain.saveBlock(event)
            // Once vmMain has been given the block to save, both fields are cleared for the next
            // note.
            etTitle.setText("")
            etInput.setText("")
        }
        vmMain.patchSelectTagChannel.observe(this) { SelectTagHandler(vmMain, this)(it) }
        vmMain.getTagNoteEvents().observe(this) { tag ->
            tag ?: return@observe
            // Cleared before acting, so the same tag does not open the list again when the
            // LiveData redelivers its value.
            vmMain.getTagNoteEvents().value = null
            // The list opens with a review rule holding just this tag, and its title is the tag
            // behind a '#'.
            val rule = ReviewRule().apply { mSelectTags.add(Wrap.SelectTag(tag, 0)) }
            NoteListActivity.start(this, "#$tag", rule)
        }
        vmMain.openEvents.observe(this) { event ->
            val (block, mode) = event ?: return@observe
            vmMain.openEvents.value = null
            // A homeAllList event opens merging only when openPro is true; any other mode opens
            // the note's detail page, but only for a saved note with a non-zero id.
            if (mode == ClickMode.homeAllList) {
                if (vmMain.openPro.value == true) openMerge()
            } else if (block.blockId != 0L) {
                NoteDetailActivity.startById(this, block.blockId)
            }
        }
    }

    /** Merging notes is for PRO members. */
    private fun openMerge() {
        // openPro is reset first, so one request opens at most one screen or dialog.
        vmMain.openPro.value = false
        if (ProManager.instance().isPro) {
            startActivity(Intent(this, MergeActivity::class.java))
        } else {
            DialogUtils.showProDialog(this, getString(R.string.menu_merge_pro), getString(R.string.menu_merge_desc))
        }
    }

    private fun send() {
        // Whitespace-only input counts as empty and is refused with a toast.
        if (etInput.content.isBlank()) {
            ToastUtils.show(R.string.toast_input_empty)
            return
        }
        // prepareBlock gets the title and editor views themselves, with fixed defaults for the
        // remaining arguments.
        lifecycleScope.launch { vmInputNormal.prepareBlock(etTitle, etInput, false, null, "", null, mutableListOf()) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Tag selection from the menu needs a current note in getTagBlock; without one only a
            // toast shows.
            R.id.action_tag -> vmMain.getTagBlock().value?.let {
                TagSelectActivity.start(this, emptyList(), TagSelectActivity.fromMenuSelectTag)
            } ?: ToastUtils.show(R.string.toast_no_current_note)
            R.id.action_sync -> syncNow()
            R.id.action_cloud_first -> MaterialDialog.Builder(this)
                .title(R.string.menu_cloud_first)
                .message(getString(R.string.msg_cloud_first))
                .positiveButton(R.string.action_confirm) { v, dialog ->
                    CloudFirstConfirmListener().onClick(v, dialog)
                    // The confirm listener runs first, then the cloud-first sync starts in
                    // lifecycleScope, so it is cancelled if the screen is destroyed.
                    lifecycleScope.launch { runCloudFirstSync() }
                }
                .cancelButton()
                .show()
            R.id.action_sync_mode -> {
                // The dialog offers the opposite mode: localFirst when cloud-first is current, and
                // cloudFirst for any other value.
                val next = if (AppSettings.AppHolder.currentMode == SyncMode.cloudFirst.value()) SyncMode.localFirst else SyncMode.cloudFirst
                TipFragment.Builder(this)
                    .title(getString(R.string.menu_sync_mode))
                    .message(getString(if (next == SyncMode.cloudFirst) R.string.msg_mode_cloud_first else R.string.msg_mode_local_first))
                    .positive(getString(R.string.action_confirm), ConfirmTipClickListener(next.value(), this))
                    .negative(R.string.action_cancel, EmptyTipClickListener())
                    .show(this)
            }
            R.id.action_box_manager -> BoxManagerActivity.start(this)
            R.id.action_more -> MoreFunctionActivity.start(this)
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Asks before syncing; without a cloud set up, tells so instead (until told not to). */
    private fun syncNow() {
        if (!SyncService.get().isConfigured()) {
            if (!AppSettings.AppHolder.instance.isCloudTipHidden()) {
                TipFragment.Builder(this)
                    .title(getString(R.string.title_cloud_tip))
                    .message(getString(R.string.msg_cloud_tip))
                    .dontShowAgain()
                    .positive(getString(R.string.action_confirm), CloudTipClickListener())
                    .show(this)
            }
            return
        }
        MaterialDialog.Builder(this)
            .title(R.string.menu_sync_now)
            .message(getString(R.string.msg_sync_now))
            .positiveButton(R.string.action_confirm, SyncNowClickListener(this))
            .cancelButton()
            .show()
    }

    /**
     * Both helpers go through vmMain.addTags; a single note is wrapped in a one-element list.
     */
    fun addTagsToBlock(block: XBlock, tags: List<XTag>) = vmMain.addTags(listOf(block), tags)

    fun addTagsToBlocks(blocks: List<XBlock>, tags: List<XTag>) = vmMain.addTags(blocks, tags)

    /**
     * The wrapped list is the selection's current value and may be null.
     */
    fun getPageSelection(): PageSelection = PageSelection(vmMain.selection.value)

    fun refreshTags() {
        // The reload runs in lifecycleScope, so it stops if the screen is destroyed first.
        lifecycleScope.launch { TagNames.reload() }
    }

    fun logMessage(message: String) = Logger.info(message)

    /**
     * The widget intents add FLAG_ACTIVITY_NEW_TASK, which is required when an activity is started
     * from a context that is not an activity.
     */
    companion object {
        /** Opens the main screen; a text to write on comes as the extra "string". */
        fun createIntent(context: Context) = Intent(context, MainActivity::class.java)

        /** The home screen, from outside the app (a widget). */
        fun openHome(context: Context): Intent = createIntent(context).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** The quick note input, from a widget. */
        fun openQuickWidgetInput(context: Context): Intent =
            Intent(context, QuickInputActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        /** The page of [block], from a review widget. */
        fun openRandomBrowse(context: Context, block: XBlock): Intent =
            NoteDetailActivity.intentById(context, block.blockId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
