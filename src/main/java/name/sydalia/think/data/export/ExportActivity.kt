/*
 * Lets the user choose where notes are exported (file or clipboard), in which format, which notes
 * (a review rule), whether attachments are included and whether output is one file or many, then
 * passes those choices to the view model's export. The fields destination, format, singleFile and
 * includeAttachments hold the current choices, and every listener that changes one also writes it
 * to ExportPreferences so the next visit restores it. onCreate must set the content view before
 * any setup step, and it runs the setup steps in a fixed order, because later steps click chips
 * whose listeners earlier steps install. Pro-only formats and attachments are turned back off for
 * non-Pro users, both on restore and on click. Results arrive through the view model's LiveData
 * and are shown in dialogs.
 */
package name.sydalia.think.data.export

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.DialogUtils
import name.sydalia.think.ExportDestination
import name.sydalia.think.ExportFormat
import name.sydalia.think.ExportPreferences
import name.sydalia.think.ExportViewModel
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.MaterialDialog
import name.sydalia.think.ProManager
import name.sydalia.think.R
import name.sydalia.think.ResultCallback
import name.sydalia.think.ReviewRuleDialog
import name.sydalia.think.entity.review.ReviewRule

class ExportActivity : BaseActivity<ExportViewModel>() {

    /**
     * Each view is looked up on first access, so none of these may be touched before
     * setContentView in onCreate.
     */
    private val cardExportScope by lazy { findViewById<View>(R.id.cardExportScope) }
    private val tvExportScopeSummary by lazy { findViewById<TextView>(R.id.tvExportScopeSummary) }
    private val chipGroupDestination by lazy { findViewById<ChipGroup>(R.id.chipGroupDestination) }
    private val chipDestFile by lazy { findViewById<Chip>(R.id.chipDestFile) }
    private val chipDestClipboard by lazy { findViewById<Chip>(R.id.chipDestClipboard) }
    private val layoutFileFormat by lazy { findViewById<View>(R.id.layoutFileFormat) }
    private val chipGroupFormat by lazy { findViewById<ChipGroup>(R.id.chipGroupFormat) }
    private val chipFormatMarkdown by lazy { findViewById<Chip>(R.id.chipFormatMarkdown) }
    private val chipFormatText by lazy { findViewById<Chip>(R.id.chipFormatText) }
    private val chipFormatCsv by lazy { findViewById<Chip>(R.id.chipFormatCsv) }
    private val chipFormatJson by lazy { findViewById<Chip>(R.id.chipFormatJson) }
    private val chipFormatPdf by lazy { findViewById<Chip>(R.id.chipFormatPdf) }
    private val layoutExportOptions by lazy { findViewById<View>(R.id.layoutExportOptions) }
    private val swIncludeAttachments by lazy { findViewById<SwitchCompat>(R.id.swIncludeAttachments) }
    private val layoutOutputMode by lazy { findViewById<View>(R.id.layoutOutputMode) }
    private val tvZipHint by lazy { findViewById<View>(R.id.tvZipHint) }
    private val rgOutputMode by lazy { findViewById<RadioGroup>(R.id.rgOutputMode) }
    private val rbMultiFile by lazy { findViewById<View>(R.id.rbMultiFile) }
    private val btStartExport by lazy { findViewById<MaterialButton>(R.id.btStartExport) }

    /**
     * singleFile and includeAttachments are read when the activity is constructed (defaults true
     * and false). destination and format start at defaults that the setup methods replace with the
     * saved values.
     */
    private val settings = ExportPreferences()
    private var destination = ExportDestination.FILE
    private var format = ExportFormat.MARKDOWN
    private var singleFile = settings.getBoolean(ExportPreferences.keySingleFile(), true)
    private var includeAttachments = settings.getBoolean(ExportPreferences.keyIncludeAttachments(), false)

    private fun setupDestinationChips() {
        val saved = settings.getString(ExportPreferences.keyDestination(), ExportDestination.FILE.name)
        // valueOf throws for a name that matches no constant, so an unknown saved value falls back
        // to FILE instead of crashing.
        destination = try {
            ExportDestination.valueOf(saved)
        } catch (e: Exception) {
            ExportDestination.FILE
        }

        listOf(chipDestFile, chipDestClipboard).forEach { chip ->
            chip.setOnClickListener {
                val selected = when (chip.id) {
                    R.id.chipDestFile -> ExportDestination.FILE
                    R.id.chipDestClipboard -> ExportDestination.CLIPBOARD
                    else -> ExportDestination.FILE
                }
                // Only the clicked chip stays checked, so the pair behaves as a single choice.
                listOf(chipDestFile, chipDestClipboard).forEach { it.isChecked = it.id == chip.id }
                destination = selected
                settings.putString(ExportPreferences.keyDestination(), selected.name)
                updateOptionVisibility()
            }
        }

        // The saved choice is checked after the listeners are attached. Setting isChecked does not
        // call an OnClickListener, so restoring writes nothing back to preferences.
        when (destination) {
            ExportDestination.FILE -> chipDestFile.isChecked = true
            ExportDestination.CLIPBOARD -> chipDestClipboard.isChecked = true
        }
    }

    private fun setupFormatChips() {
        val saved = settings.getString(ExportPreferences.keyFormat(), ExportFormat.MARKDOWN.name)
        format = try {
            ExportFormat.valueOf(saved)
        } catch (e: Exception) {
            ExportFormat.MARKDOWN
        }
        // A saved Pro format is only restored for PRO members.
        if (format.isPro && !ProManager.instance.isPro()) {
            format = ExportFormat.MARKDOWN
        }
        checkFormatChip()

        listOf(chipFormatMarkdown, chipFormatText, chipFormatCsv, chipFormatJson, chipFormatPdf).forEach { chip ->
            chip.setOnClickListener {
                val selected = when (chip.id) {
                    R.id.chipFormatMarkdown -> ExportFormat.MARKDOWN
                    R.id.chipFormatText -> ExportFormat.TEXT
                    R.id.chipFormatCsv -> ExportFormat.CSV
                    R.id.chipFormatJson -> ExportFormat.JSON
                    R.id.chipFormatPdf -> ExportFormat.PDF
                    else -> ExportFormat.MARKDOWN
                }

                // A non-Pro user who taps a Pro format gets the upgrade dialog. checkFormatChip
                // then re-checks the chip of the format still held in `format`, which leaves the
                // stored choice unchanged.
                if (selected.isPro && !ProManager.instance.isPro()) {
                    DialogUtils.showUpgradeDialog(
                        this,
                        "${selected.name} 格式",
                        "升级后可导出为${selected.name}格式"
                    )
                    checkFormatChip()
                    return@setOnClickListener
                }

                listOf(chipFormatMarkdown, chipFormatText, chipFormatCsv, chipFormatJson, chipFormatPdf).forEach {
                    it.isChecked = it.id == chip.id
                }
                format = selected
                settings.putString(ExportPreferences.keyFormat(), selected.name)
                // CSV switches to single-file output
                if (selected == ExportFormat.CSV) {
                    // Clicking the radio button fires rgOutputMode's change listener, which sets
                    // singleFile to true and saves it.
                    findViewById<View>(R.id.rbSingleFile).performClick()
                }
                // Re-checks the attachment switch, which TEXT and PDF disable.
                updateAttachmentVisibility()
            }
        }
    }

    private fun checkFormatChip() {
        when (format) {
            ExportFormat.MARKDOWN -> chipFormatMarkdown.isChecked = true
            ExportFormat.TEXT -> chipFormatText.isChecked = true
            ExportFormat.CSV -> chipFormatCsv.isChecked = true
            ExportFormat.JSON -> chipFormatJson.isChecked = true
            ExportFormat.PDF -> chipFormatPdf.isChecked = true
        }
    }

    private fun setupRuleCard() {
        val current = settings.loadReviewRule()
        tvExportScopeSummary.text = current.formatRule()
        cardExportScope.setOnClickListener {
            // The dialog is seeded from a fresh load, so it shows the most recently saved rule
            // rather than the one read when the card was set up.
            ReviewRuleDialog.newInstance(
                settings.loadReviewRule(),
                showAttachment = true,
                callback = object : ResultCallback<ReviewRule> {
                    override fun onResult(result: ReviewRule?) {
                        // A null result leaves both the saved rule and the summary unchanged.
                        result?.let {
                            settings.saveReviewRule(it)
                            tvExportScopeSummary.text = it.formatRule()
                            applyReviewRule()
                        }
                    }
                }
            ).show(supportFragmentManager, "export_rule")
        }
    }

    private fun setupAttachmentAndMode() {
        // Saved attachments are only restored for PRO members.
        if (includeAttachments && !ProManager.instance.isPro()) {
            includeAttachments = false
        }
        // The switch is set before its listener is attached, so restoring does not save or toggle
        // anything.
        swIncludeAttachments.isChecked = includeAttachments
        swIncludeAttachments.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked && !ProManager.instance.isPro()) {
                DialogUtils.showUpgradeDialog(this, "包含附件", "升级后可导出附件")
                // Unchecking here re-enters this listener with isChecked false, which stores
                // false, saves it and calls onAttachmentsToggled(false) to refresh the views.
                swIncludeAttachments.isChecked = false
                return@setOnCheckedChangeListener
            }
            includeAttachments = isChecked
            settings.putBoolean(ExportPreferences.keyIncludeAttachments(), isChecked)
            onAttachmentsToggled(isChecked)
        }

        // Re-applies the side effects of restored attachments. The format chip listeners already
        // exist at this point, so a saved TEXT format is switched to Markdown and saved.
        if (includeAttachments) {
            onAttachmentsToggled(true)
        }

        if (singleFile) {
            rgOutputMode.check(R.id.rbSingleFile)
        } else {
            rgOutputMode.check(R.id.rbMultiFile)
        }

        // Registered only after the initial check, so restoring the mode does not write it back.
        // Any checked id other than rbSingleFile means multi-file.
        rgOutputMode.setOnCheckedChangeListener { _, checkedId ->
            singleFile = checkedId == R.id.rbSingleFile
            settings.putBoolean(ExportPreferences.keySingleFile(), singleFile)
        }
    }

    private fun onAttachmentsToggled(enabled: Boolean) {
        if (enabled) {
            // Switch to multi-file output
            rbMultiFile.performClick()
            // Text can't include attachments — switch to Markdown
            if (format == ExportFormat.TEXT) {
                // performClick runs the format chip's listener, which saves MARKDOWN and updates
                // the attachment views.
                chipFormatMarkdown.performClick()
            }
        }
        updateOptionVisibility()
    }

    private fun setupStartButton() {
        btStartExport.setOnClickListener {
            // The rule is read again at click time, so a change made in the rule dialog is used
            // without reopening the screen.
            val rule = settings.loadReviewRule()
            viewModel()?.export(this, rule, destination, format, singleFile, includeAttachments)
            // Tracked on every tap, even when viewModel() returns null and nothing is exported.
            Analytics.trackExport(destination.name)
        }
    }

    private fun applyReviewRule() {
        val rule = settings.loadReviewRule()
        viewModel()?.updateRule(rule)
    }

    private fun updateAttachmentVisibility() {
        // For the clipboard destination nothing here changes. updateOptionVisibility has already
        // hidden the file sections.
        if (destination != ExportDestination.FILE) return
        // With attachments on, the output-mode choice is hidden and the zip hint is shown instead.
        layoutOutputMode.visibility = if (includeAttachments) View.GONE else View.VISIBLE
        tvZipHint.visibility = if (includeAttachments) View.VISIBLE else View.GONE
        // Disable the attachment switch for Text and PDF
        swIncludeAttachments.isEnabled = format != ExportFormat.TEXT && format != ExportFormat.PDF
        // Example: attachments on, then the user picks PDF. The switch is disabled and unchecked,
        // and unchecking runs its listener, which saves false and refreshes the views once more.
        // Because that listener sets includeAttachments to false first, the nested call stops
        // here.
        if (!swIncludeAttachments.isEnabled && includeAttachments) {
            swIncludeAttachments.isChecked = false
            includeAttachments = false
        }
    }

    private fun updateOptionVisibility() {
        // Clipboard export hides both the format list and the export options, and only the file
        // destination shows them.
        val isFile = destination == ExportDestination.FILE
        layoutFileFormat.visibility = if (isFile) View.VISIBLE else View.GONE
        layoutExportOptions.visibility = if (isFile) View.VISIBLE else View.GONE
        updateAttachmentVisibility()
    }

    private fun observeViewModel() {
        // Both observers are tied to this activity's lifecycle. For example, a count of 12 shows
        // as 12 in the start button label.
        viewModel()?.noteCount()?.observe(this) { count ->
            btStartExport.text = "开始导出 (${count} 条)"
        }
        viewModel()?.exportResult()?.observe(this) { result ->
            if (result.file != null) {
                MaterialDialog.DialogBuilder(this).title("导出成功")
                    .message("${result.message}\n\n文件路径: ${result.file.absolutePath}")
                    .negativeButton("复制路径", object : MaterialDialog.ClickListener {
                        override fun onClick(view: View, dialog: MaterialDialog) {
                            KeyboardUtils.copyText(this@ExportActivity, result.file.absolutePath)
                        }
                    }).positiveButton("分享文件", object : MaterialDialog.ClickListener {
                        override fun onClick(view: View, dialog: MaterialDialog) {
                            viewModel()?.shareFile(this@ExportActivity, result.file)
                        }
                    }).build().show()
            } else {
                MaterialDialog.DialogBuilder(this).title("导出成功").message(result.message)
                    .buildSingle()
                    .show()
            }
        }
    }

    /**
     * The order matters. Destination and format must be set up before setupAttachmentAndMode,
     * because restoring attachments may click the Markdown chip. updateOptionVisibility runs once
     * all four choices are known. applyReviewRule sends the saved rule to the view model before
     * the observers are attached.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initToolbar(true, "导出笔记")
        setContentView(R.layout.activity_export)
        setupDestinationChips()
        setupFormatChips()
        setupRuleCard()
        setupAttachmentAndMode()
        setupStartButton()
        updateOptionVisibility()
        applyReviewRule()
        observeViewModel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_export_more, menu)
        return true
    }

    /**
     * Any item other than the "more export" action falls through to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_more_export -> {
                showExportMoreDialog()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The dialog cannot be cancelled. Its two buttons each open a documentation page in a browser
     * via KeyboardUtils.openUrl.
     */
    private fun showExportMoreDialog() {
        MaterialDialog.DialogBuilder(this).title(" 导出到其他应用")
            .message("inBox 不再内置 Obsidian / 思源笔记的同步功能，请使用对应的专属插件完成对接。\n\n请点击下方按钮查看插件的安装与使用方式。")
            .cancelable(false)
            .positiveButton("Obsidian 文档", object : MaterialDialog.ClickListener {
                override fun onClick(view: View, dialog: MaterialDialog) {
                    KeyboardUtils.openUrl(this@ExportActivity, "https://docs.example/inbox/obsidian.html")
                }
            })
            .negativeButton("思源文档", object : MaterialDialog.ClickListener {
                override fun onClick(view: View, dialog: MaterialDialog) {
                    KeyboardUtils.openUrl(this@ExportActivity, "https://docs.example/inbox/siyuan.html")
                }
            })
            .buildStacked()
            .show()
    }

    override fun pageTitle(): String = "导出笔记"

    companion object {
        /**
         * Starts the screen with no extras, since every choice is restored from ExportPreferences.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, ExportActivity::class.java))
        }
    }
}
