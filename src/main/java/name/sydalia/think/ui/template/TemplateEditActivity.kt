/*
 * Provides one screen for both creating a new note template and editing an existing one, chosen by
 * whether a nonzero template id arrives in the launching intent. onCreate wires the views, the
 * rich-text toolbar, undo history and tag suggestions around one KnifeText editor, then fills the
 * fields from TemplateRepository when editing. The trimmed name and content are compared with the
 * values loaded at start to decide whether leaving should ask for confirmation. Saving validates
 * both fields, then updates or adds through TemplateRepository, and closes the screen only when
 * that step is not reported as failed.
 */
package name.sydalia.think.ui.template

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import io.github.mthli.knife.KnifeText
import name.sydalia.think.BaseActivity2
import name.sydalia.think.DialogType
import name.sydalia.think.InputParams
import name.sydalia.think.InputScene
import name.sydalia.think.Logger
import name.sydalia.think.MainViewModel
import name.sydalia.think.MarkCharsType
import name.sydalia.think.R
import name.sydalia.think.RedoUndoHelper
import name.sydalia.think.TagSuggestHelper
import name.sydalia.think.TagSuggestion
import name.sydalia.think.TemplateRepository
import name.sydalia.think.TextChangeListener
import name.sydalia.think.ThinkApp
import name.sydalia.think.ToolbarController
import name.sydalia.think.entity.NoteTemplate

class TemplateEditActivity : BaseActivity2(), TagSuggestHelper.TagSelectListener {

  companion object LAUNCHER {
    private const val LOG_TAG = "TemplateEdit"
    private const val EXTRA_TEMPLATE_ID = "template_id"

    /**
     * Callers pass 0 to open an empty form for a new template; any other id opens that template
     * for editing.
     */
    fun start(context: Context, templateId: Long) {
      val intent = Intent(context, TemplateEditActivity::class.java)
      intent.putExtra(EXTRA_TEMPLATE_ID, templateId)
      context.startActivity(intent)
    }
  }

  private lateinit var viewModel: MainViewModel
  /**
   * Stays 0 when the extra is missing, and 0 is what marks add mode in isEdit.
   */
  private var templateId: Long = 0L
  private var isEdit: Boolean = false
  /**
   * Snapshots of the loaded name and content; in edit mode hasUnsavedChanges compares against
   * them, so they stay empty if the template was not found.
   */
  private var originalContent: String = ""
  private var originalName: String = ""

  // Rich toolbar components
  private lateinit var toolbarContainer: FrameLayout
  private lateinit var toolbarVc: ToolbarController
  private lateinit var inputParam: InputParams
  private lateinit var redoUndoHelper: RedoUndoHelper

  // Tag autocomplete
  private lateinit var tagSelectWidget: TagSuggestHelper
  /**
   * Set by the editor callback and put back to -1 by resetSelectedTagIndex, so -1 stands for no
   * highlighted suggestion.
   */
  private var selectedTagIndex = -1

  // Views
  private lateinit var nameLayout: TextInputLayout
  private lateinit var nameInput: TextInputEditText
  private lateinit var contentEditor: KnifeText
  private lateinit var insertPlaceholderView: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    templateId = intent.getLongExtra(EXTRA_TEMPLATE_ID, 0L)
    isEdit = templateId != 0L

    // The view model must exist before initViews, because InputParams is built with it there.
    viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(application)).get(MainViewModel::class.java)

    setContentView(R.layout.activity_template_edit)

    val title = if (isEdit) "编辑模板" else "添加模板"
    setupToolbar(true, title)

    // Order matters: initViews creates inputParam, which setupToolbar() hands to
    // ToolbarController, and the editor must exist before the edit callback is attached.
    initViews()
    setupToolbar()
    setupEditCallback()

    // Loading runs after the views exist because it writes into nameInput and contentEditor.
    if (isEdit) {
      loadTemplate()
    }

    Logger.forTag(LOG_TAG).info("onCreate: isEdit=$isEdit, templateId=$templateId")
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    menuInflater.inflate(R.menu.menu_template_edit, menu)
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      R.id.menu_save -> {
        saveTemplate()
        true
      }
      else -> super.onOptionsItemSelected(item)
    }
  }

  override fun onBackPressed() {
    // Check if there are unsaved changes
    if (hasUnsavedChanges()) {
      // The positive button calls the inherited back handling from inside the listener, so this
      // check is skipped and the screen leaves; cancel just closes the dialog.
      AlertDialog.Builder(this)
        .setTitle("放弃修改？")
        .setMessage("您有未保存的修改，确定要退出吗？")
        .setPositiveButton("退出") { _, _ -> super.onBackPressed() }
        .setNegativeButton("取消", null)
        .show()
    } else {
      super.onBackPressed()
    }
  }

  // Asks for confirmation before finishing when there are unsaved changes
  private fun confirmFinish() {
    if (hasUnsavedChanges()) {
      AlertDialog.Builder(this)
        .setTitle("放弃修改？")
        .setMessage("您有未保存的修改，确定要退出吗？")
        .setPositiveButton("退出") { _, _ -> finish() }
        .setNegativeButton("取消", null)
        .show()
    } else {
      finish()
    }
  }

  /**
   * Both fields are trimmed first, so whitespace-only input in a new template counts as no change;
   * for example "  " in the name and an empty editor returns false.
   */
  private fun hasUnsavedChanges(): Boolean {
    val name = nameInput.text.toString().trim()
    val content = contentEditor.text.toString().trim()

    return if (isEdit) {
      // Check if name or content differs from original
      name != originalName || content != originalContent
    } else {
      // For new template, check if any content exists
      name.isNotEmpty() || content.isNotEmpty()
    }
  }

  private fun initViews() {
    nameLayout = findViewById(R.id.etName)
    nameInput = findViewById(R.id.etNameInput)
    contentEditor = findViewById(R.id.etContent)
    toolbarContainer = findViewById(R.id.flToolbarContainer)
    insertPlaceholderView = findViewById(R.id.tvInsertPlaceholder)

    insertPlaceholderView.setOnClickListener {
      showPlaceholderSheet()
    }

    // Initialize redo/undo helper first
    redoUndoHelper = RedoUndoHelper(contentEditor)
    // Caps the undo history at 50 entries for the content editor.
    redoUndoHelper.setMaxHistorySize(50)

    // Setup text change listener
    val textChangeListener = TextChangeListener(contentEditor, lifecycleScope)
    contentEditor.setTextChangeListener(textChangeListener)

    // Initialize InputParams for rich toolbar
    inputParam = InputParams(DialogType.quick, supportFragmentManager, viewModel)
    inputParam.setEditText(contentEditor)
    inputParam.setTextChangeListener(textChangeListener)
    inputParam.setRedoUndoHelper(redoUndoHelper)

    // Set hint text
    contentEditor.hint = "支持 Markdown 格式\n\n可用占位符：\n{{date}} - 当前日期\n{{time}} - 当前时间\n{{week}} - 当前星期"
  }

  private fun setupToolbar() {
    toolbarVc = ToolbarController(inputParam, this)
    toolbarVc.setInputScene(InputScene.edit)
    toolbarVc.attachRoot(toolbarContainer)
    // The editor toolbar is reduced here: no send button, no album entry and no extra functions.
    toolbarVc.hideSend() // No send button in edit mode
    toolbarVc.setAlbumVisible(false)
    toolbarVc.setMoreFuncVisible(false)

    // Connect ToolbarController to InputParams
    inputParam.setToolbarController(toolbarVc)

    Logger.forTag(LOG_TAG).info("ToolbarVC attached, send button hidden")
  }

  private fun setupEditCallback() {
    tagSelectWidget = TagSuggestHelper(this, this)
    tagSelectWidget.start()

    contentEditor.setEditCallback(object : KnifeText.e {
      override fun a(string: String) {}
      // Both f and g forward the typed text and a position in the editor to the suggestion helper,
      // using the global ThinkApp.tags list as the candidates.
      override fun f(start: Int, string: String) {
        tagSelectWidget.showSuggestions(ThinkApp.tags, string, contentEditor, start)
      }
      override fun g(string: String, end: Int) {
        tagSelectWidget.showSuggestions(ThinkApp.tags, string, contentEditor, end)
      }
      override fun e(index: Int) {
        selectedTagIndex = index
      }
      override fun d(index: Int, lines: MarkCharsType) {}
      override fun c(length: Int) {}
      override fun b(index: Int, tag: String) {}
    })
  }

  private fun loadTemplate() {
    val template = TemplateRepository.getTemplateById(templateId)
    // When no template matches the id, the fields and originals stay empty while the screen stays
    // in edit mode.
    if (template != null) {
      nameInput.setText(template.name)
      contentEditor.setText(template.content)
      originalName = template.name
      originalContent = template.content
      Logger.forTag(LOG_TAG).info("Template loaded: ${template.name}")
    }
  }

  private fun saveTemplate() {
    val name = nameInput.text.toString().trim()
    val content = contentEditor.text.toString().trim()

    // Name is checked before content, so with both empty only the name prompt is shown and nothing
    // is saved.
    if (name.isEmpty()) {
      Toast.makeText(this, "请输入模板名称", Toast.LENGTH_SHORT).show()
      return
    }

    if (content.isEmpty()) {
      Toast.makeText(this, "请输入模板内容", Toast.LENGTH_SHORT).show()
      return
    }

    if (isEdit) {
      // Edit mode keeps the same id so the repository replaces that template; its result is not
      // checked and the screen always closes afterwards.
      val template = NoteTemplate(templateId, name, content)
      TemplateRepository.updateTemplate(template)
      Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show()
      Logger.forTag(LOG_TAG).info("Template updated: $name")
    } else {
      val template = NoteTemplate(name = name, content = content)
      val success = TemplateRepository.addTemplate(template)
      // On a failed add the method returns early, keeping the screen and the typed text open for
      // another try.
      if (success) {
        Toast.makeText(this, "添加成功", Toast.LENGTH_SHORT).show()
        Logger.forTag(LOG_TAG).info("Template added: $name")
      } else {
        Toast.makeText(this, "添加失败", Toast.LENGTH_SHORT).show()
        Logger.forTag(LOG_TAG).info("Template add failed")
        return
      }
    }

    finish()
  }

  private fun showPlaceholderSheet() {
    val dialog = BottomSheetDialog(this)
    val view = layoutInflater.inflate(R.layout.bottom_sheet_template_placeholders, null)
    dialog.setContentView(view)

    // Each row inserts its own placeholder token at the cursor and then closes the sheet.
    view.findViewById<View>(R.id.tvPlaceholderDate).setOnClickListener {
      insertText("{{date}}")
      dialog.dismiss()
    }

    view.findViewById<View>(R.id.tvPlaceholderTime).setOnClickListener {
      insertText("{{time}}")
      dialog.dismiss()
    }

    view.findViewById<View>(R.id.tvPlaceholderWeek).setOnClickListener {
      insertText("{{week}}")
      dialog.dismiss()
    }

    dialog.show()
  }

  /**
   * Replaces the current selection (or inserts at the cursor when nothing is selected) and moves
   * the cursor past the new text; for example selection 3..7 with "{{date}}" (8 chars) leaves the
   * cursor at 11.
   */
  private fun insertText(text: String) {
    val start = contentEditor.selectionStart
    val end = contentEditor.selectionEnd
    contentEditor.text?.replace(start, end, text)
    contentEditor.setSelection(start + text.length)
  }

  // TagSelectListener callbacks
  override fun onTagSelected(selectTag: TagSuggestion.TagSelection) {
    // A null tag text becomes an empty string, and a negative start means no saved match range, so
    // the cursor-based path is used instead.
    val tagText = selectTag.tagText ?: ""
    if (selectTag.start < 0) {
      // No position info, use cursor position
      contentEditor.Y(tagText)
    } else {
      // Use saved position info
      try {
        // Errors from the range-based replacement are logged and swallowed, so the suggestion
        // popup is still dismissed below.
        contentEditor.l0(selectTag.start, selectTag.end, tagText)
      } catch (e: Exception) {
        Logger.forTag(LOG_TAG).error("replaceMatchTag error", e)
      }
    }
    tagSelectWidget.dismiss()
  }

  override fun resetSelectedTagIndex() {
    selectedTagIndex = -1
  }

  override fun onDestroy() {
    super.onDestroy()
    // The guard covers a destroy that happens before setupToolbar ran, when the lateinit field
    // would otherwise throw on access.
    if (::toolbarVc.isInitialized) {
      toolbarVc.onDestroy()
    }
    Logger.forTag(LOG_TAG).info("onDestroy")
  }
}
