/*
 * Lets the user edit the command text of one AI ability and save it. The ability arrives as the
 * "entity" intent extra, and its current command fills the text field. The finish button saves the
 * text under the ability's cmdKey, shows a toast and closes the screen. The clear button empties
 * the field and then shows the keyboard again. The menu can replace the text with the clipboard
 * contents or with the ability's default command. Saving is only enabled while the field is not
 * empty.
 */
package name.sydalia.think.ai

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import name.sydalia.think.AppSettings
import name.sydalia.think.BaseActivity2
import name.sydalia.think.ClipboardHelper
import name.sydalia.think.IAiAbility
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.showKeyboard

class AiCmdEditActivity : BaseActivity2() {

    companion object {
        private const val clearTag = 1
        fun getClearTag(): Int {
            return clearTag
        }

        private const val finishTag = 2
        fun getFinishTag(): Int {
            return finishTag
        }

        /**
         * The "entity" key must match the one onCreate reads back. Without it, the cast there
         * fails.
         */
        fun start(context: Context, ability: IAiAbility) {
            val intent = Intent(context, AiCmdEditActivity::class.java)
            intent.putExtra("entity", ability)
            context.startActivity(intent)
        }

        /* ##########################
                UI 相关
            */

        /**
         * 清空 command
         */
        private fun AiCmdEditActivity.clearCommand(v: View) {
            // Clearing fires the text watcher, so the finish button is disabled right away.
            this.etCommand.text.clear()
            this.etCommand.let {
                // The keyboard is requested 300 ms after clearing rather than at once.
                it.postDelayed({
                    showCommandKeyboard()
                }, 300)
            }
        }

        /**
         * 弹出 command 输入键盘
         */
        private fun AiCmdEditActivity.showCommandKeyboard() {
            this.etCommand.showKeyboard()
        }

        private fun AiCmdEditActivity.saveCommand(v: View) {
            // The text is stored exactly as typed, keyed by the ability's cmdKey, and then the
            // activity finishes.
            AppSettings.abilityStore().saveCmd(this.mAbility.cmdKey, this.etCommand.text.toString())
            ToastUtils.show("已保存")
            this.finish()
        }
    }

    private lateinit var mAbility: IAiAbility
    private lateinit var etCommand: EditText
    private lateinit var btnClear: Button
    private lateinit var btnFinish: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ai_cmd_edit)
        this.setupToolbar(true, "编辑命令")

        etCommand = findViewById(R.id.etCommand)
        btnClear = findViewById(R.id.btnClear)
        btnFinish = findViewById(R.id.btnFinish)
        btnClear.tag = AiCmdEditActivity.getClearTag()
        btnClear.setOnClickListener { v -> this@AiCmdEditActivity.clearCommand(v) }
        btnFinish.setOnClickListener { v -> this@AiCmdEditActivity.saveCommand(v) }

        // 初始化数据
        mAbility = intent.getSerializableExtra("entity") as IAiAbility
        // The watcher is added after this initial setText. That is why the initial enabled state
        // is set separately at the end of onCreate.
        etCommand.setText(mAbility.getCmdContent())
        etCommand.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null or empty text disables saving, and any other text enables it.
                btnFinish.isEnabled = s?.isNotEmpty() ?: false
            }

        })
        btnFinish.isEnabled = (etCommand.text?.isNotEmpty() ?: false)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_complete, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Paste and reset both go through setText, so the watcher updates the finish button
            // too. Each branch returns true to consume the menu event.
            R.id.menu_paste -> etCommand.setText(ClipboardHelper.getText()).run { true }
            R.id.menu_reset -> etCommand.setText(mAbility.defaultCmd).run { true }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
