/*
 * Screen where the user supplies note text by typing it, pasting it from the clipboard or picking
 * a file, then parses it and confirms an import. Text goes from the editor or the preview pane
 * into the view model's parse. The view model answers through parseResult, which opens a
 * confirmation dialog that calls importNotes, and its finishEvent closes the screen. The editor
 * and the preview are alternate modes: resetInputState shows the editor, showPreviewText shows the
 * read-only preview, and startImport reads whichever is visible, with the preview taking
 * precedence.
 */
package name.sydalia.think.data.import_

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import java.io.FileNotFoundException
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.ScrollingMovementMethod
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import name.sydalia.think.Analytics
import name.sydalia.think.BaseActivity
import name.sydalia.think.ClipboardHelper
import name.sydalia.think.FilePicker
import name.sydalia.think.ImportNoteViewModel
import name.sydalia.think.ImportWay
import name.sydalia.think.KeyboardUtils
import name.sydalia.think.R
import name.sydalia.think.TipFragment
import name.sydalia.think.ToastUtils

class ImportNoteFormActivity : BaseActivity<ImportNoteViewModel>() {

    companion object {

        /** 启动入口 */
        fun start(context: Context, way: ImportWay, text: String? = null) {
            // The way travels as its enum name under "string2" and the optional text under "text";
            // onCreate hands the whole intent to the view model's handleIntent.
            val intent = Intent(context, ImportNoteFormActivity::class.java)
            intent.putExtra("string2", way.name)
            intent.putExtra("text", text)
            context.startActivity(intent)
        }
    }

    override fun setupOptional() {
    }

    private fun observeViewModel() {
        val vModel = obtainViewModel() ?: return
        // 监听完成事件
        vModel.finishEvent.observe(this) { level ->
            finish()
        }
        // 返回页面标题
        vModel.importWay.observe(this) { way ->
            way?.let { updateTitle(it.title) }
        }
        // A non-empty markdownText switches to editor mode and fills it, and the text watcher then
        // re-enables the start button that resetInputState disabled; empty values are ignored.
        vModel.markdownText.observe(this) { mdText ->
            if (mdText.isNotEmpty()) {
                resetInputState()
                // 将md回填到输入框中
                findViewById<EditText>(R.id.etInput).setText(mdText)
            }
        }
        // 收到解析完成的消息
        vModel.parseResult
            .observe(this) { result ->
                val list = result.notes
                // An empty parse result only shows a toast, and no confirmation dialog opens.
                if (list.isEmpty()) {
                    ToastUtils.show("没有解析到任何笔记，请检查笔记格式。")
                    return@observe
                }
                TipFragment.Builder(this).setMessage(
                    "解析到 ${list.size} 条笔记,是否导入？"
                )
                    .hideTitle()
                    .showCancel()
                    .setConfirm(
                        "开始导入",
                        object : TipFragment.OnClickListener {
                            override fun onClick(view: View, tipFragment: TipFragment) {
                                // list and result.options come from this same emission, so the
                                // import uses exactly the notes whose count the dialog showed.
                                obtainViewModel()?.importNotes(list, result.options)
                                Analytics.logImportEvent("导入")
                            }
                        }
                    )
                    .show(this)
            }
    }

    private fun readTextFromUri(contentResolver: ContentResolver, uri: Uri): String? {
        // A FileNotFoundException yields null instead of throwing; otherwise use closes the reader
        // after the whole stream has been read as text.
        return (try { contentResolver.openInputStream(uri) } catch (e: FileNotFoundException) { null })
            ?.bufferedReader()
            ?.use { it.readText() }
    }

    private fun handleImportIntent(intent: Intent) {
        // Without a data URI the user gets a toast, and no loading indicator is shown.
        val uri = intent.data ?: run {
            ToastUtils.show("导入异常")
            return
        }
        // 显示加载
        showLoading("读取中...")
        // 在后台读取文件内容
        GlobalScope.launch(Dispatchers.IO) {
            // An unreadable URI becomes an empty string, so the preview still opens with the start
            // button enabled.
            val rawText = readTextFromUri(contentResolver, uri) ?: ""
            // 将结果显示
            GlobalScope.launch(Dispatchers.Main) {
                // The views are changed only back on the main dispatcher, after the IO read has
                // finished.
                hideLoading()
                showPreviewText(rawText)
            }
        }
    }

    /**
     * Editor mode: hides the preview and the help text, empties the input and disables start until
     * the text watcher sees input.
     */
    private fun resetInputState() {
        // 显示输入框
        findViewById<TextView>(R.id.preview).visibility = View.GONE
        findViewById<NestedScrollView>(R.id.mod1_wrapper).visibility = View.VISIBLE
        // 隐藏帮助文档
        findViewById<TextView>(R.id.mod1_faq).visibility = View.GONE
        // 清空内容
        findViewById<EditText>(R.id.etInput).setText("")
        findViewById<MaterialButton>(R.id.mod1_btn_start).isEnabled = false
    }

    private fun showPreviewText(s: String) {
        findViewById<TextView>(R.id.preview).text = s
        // ScrollingMovementMethod lets the plain TextView scroll through long file or clipboard
        // contents.
        findViewById<TextView>(R.id.preview).movementMethod = ScrollingMovementMethod.getInstance()
        // 显示预览
        findViewById<TextView>(R.id.preview).visibility = View.VISIBLE
        findViewById<NestedScrollView>(R.id.mod1_wrapper).visibility = View.GONE
        // 隐藏帮助文档
        findViewById<TextView>(R.id.mod1_faq).visibility = View.GONE
        // Start is enabled even for an empty preview, in which case startImport passes an empty
        // string to parse.
        findViewById<MaterialButton>(R.id.mod1_btn_start).isEnabled = true
    }

    fun autoPaste(view: View) {
        // Clipboard text goes to the preview rather than the editor, so it cannot be edited before
        // parsing.
        val md = ClipboardHelper.readText()
        showPreviewText(md)
        Analytics.logImportEvent("自动粘贴")
    }

    fun manualPaste(view: View?) {
        resetInputState()
        findViewById<EditText>(R.id.etInput).requestFocus()
        // show
        findViewById<EditText>(R.id.etInput).postDelayed({
            // The 150 ms delay lets the focus request take effect before the keyboard is asked to
            // show.
            KeyboardUtils.showKeyboard(findViewById<EditText>(R.id.etInput))
        }, 150)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 13 matches the request code given to FilePicker.pickFile in onOptionsItemSelected;
        // results without data are ignored.
        if (requestCode == 13 && data != null) {
            handleImportIntent(data)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbarRes(true, R.string.title_paste_import)
        setContentView(R.layout.activity_import_note)
        // view model
        setupOptional()
        // The layout is set before setupTextWatcher looks up views, and observers are attached
        // before the view model handles the launch intent.
        setupTextWatcher()
        observeViewModel()
        obtainViewModel()?.handleIntent(intent)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {

        val supportMenuInflater = menuInflater
        supportMenuInflater.inflate(R.menu.menu_import, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_file) {
            // The picked file comes back in onActivityResult under request code 13.
            FilePicker.pickFile(this, 13)
        }
        return super.onOptionsItemSelected(item)
    }
    /**
     * 点击开始导入
     */
    fun startImport(view: View) {
        val etInput = findViewById<EditText>(R.id.etInput)
        KeyboardUtils.hideKeyboard(etInput)
        // 隐藏键盘
        findViewById<EditText>(R.id.etInput).clearFocus()
        // Editor text counts only while the editor is visible, and the preview text replaces it
        // whenever the preview is visible.
        val textInput = if (findViewById<EditText>(R.id.etInput).visibility == View.VISIBLE) {
            findViewById<EditText>(R.id.etInput).text.toString()
        } else ""

        var rawText = textInput

        if (findViewById<TextView>(R.id.preview).visibility == View.VISIBLE) {
            rawText = findViewById<TextView>(R.id.preview).text.toString()
        }
        // 开始导入
        obtainViewModel()?.parse(rawText)

        Analytics.logImportEvent("开始解析")
    }

    private fun setupTextWatcher() {
        findViewById<EditText>(R.id.etInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Start is enabled exactly when the editor holds at least one character; a null
                // Editable disables it.
                findViewById<MaterialButton>(R.id.mod1_btn_start).isEnabled = s?.isNotEmpty() ?: false
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
    }
}
