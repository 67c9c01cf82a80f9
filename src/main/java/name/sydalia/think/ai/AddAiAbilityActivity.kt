/*
 * Hosts a form for creating a new AI ability or editing an existing one, then saves it through
 * AutoTaskQueue. The start helper passes an optional AiAbility as an extra, and onCreate reads it
 * back to choose between edit mode and add mode. bindViews wires the command-editing helpers, the
 * action-type spinner and text watchers, and fillFields then loads the edited ability into those
 * views. The confirm menu item is enabled only while both the title and the command are non-blank,
 * and selecting it runs saveAbility.
 */
package name.sydalia.think.ai

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import name.sydalia.think.AutoTaskQueue
import name.sydalia.think.BaseActivity2
import name.sydalia.think.Logger
import name.sydalia.think.R
import name.sydalia.think.ToastUtils
import name.sydalia.think.ai.entity.AiAbility
import name.sydalia.think.ai.entity.AiActionType

/**
 * 添加/编辑AI能力的Activity
 */
class AddAiAbilityActivity : BaseActivity2() {

    companion object {
        private const val EXTRA_ABILITY = "extra_ability"

        /**
         * Passing a null ability opens the screen in add mode, because no extra is put on the
         * intent.
         */
        fun start(context: Context, ability: AiAbility? = null) {
            val intent = Intent(context, AddAiAbilityActivity::class.java)
            ability?.let { intent.putExtra(EXTRA_ABILITY, it) }
            context.startActivity(intent)
        }
    }

    private lateinit var titleEdit: EditText
    private lateinit var actionTypeContainer: View
    private lateinit var actionTypeSpinner: Spinner
    private lateinit var commandEdit: EditText
    private lateinit var openCommandIcon: ImageView
    private lateinit var otherContainer: View
    private lateinit var actionTypeHint: TextView
    private lateinit var insertPlaceholder: TextView
    /**
     * Stays null until onCreateOptionsMenu runs, so updateConfirmEnabled does nothing before the
     * menu exists.
     */
    private var menu: Menu? = null

    private var ability: AiAbility? = null
    /**
     * Set only when an ability arrived in the intent, and it stops spinner selections from
     * overwriting the loaded title.
     */
    private var isEditing = false
    /**
     * Guards against repeated confirm taps while a save is in progress, and is reset only when the
     * save fails.
     */
    private var isSaving = false

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_ai_ability)
        // Views must be bound before fillFields runs, because fillFields writes into them.
        bindViews()

        // A missing extra, or one of another type, yields null through the safe cast, so the
        // screen opens in add mode.
        ability = intent.getSerializableExtra(EXTRA_ABILITY) as? AiAbility
        if (ability != null) {
            isEditing = true
            fillFields()
            setupToolbar(true, "编辑AI能力")
        } else {
            setupToolbar(true, "添加AI能力")
        }
    }

    private fun bindViews() {
        titleEdit = findViewById(R.id.etTitle)
        actionTypeContainer = findViewById(R.id.llActionType)
        actionTypeSpinner = findViewById(R.id.spinnerActionType)
        commandEdit = findViewById(R.id.etCommand)
        otherContainer = findViewById(R.id.llOther)
        openCommandIcon = findViewById(R.id.ivOpenCommand)
        actionTypeHint = findViewById(R.id.tvActionTypeHint)
        insertPlaceholder = findViewById(R.id.tvInsertPlaceholder)

        val clearCommand = findViewById<View>(R.id.tvClear)
        val defaultCommand = findViewById<View>(R.id.tvDefault)
        // Asks for confirmation before erasing the command, because the command may be long.
        clearCommand.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("清空命令")
                .setMessage("确定要清空命令吗？")
                .setPositiveButton("确定") { _, _ -> commandEdit.setText("") }
                .setNegativeButton("取消", null)
                .show()
        }

        openCommandIcon.setOnClickListener {
            // Toggles the extra command options, then swaps the icon to match the new visibility.
            otherContainer.visibility = if (otherContainer.visibility == View.VISIBLE) {
                View.GONE
            } else {
                View.VISIBLE
            }
            openCommandIcon.setImageResource(
                if (otherContainer.visibility == View.VISIBLE) {
                    R.drawable.ic_baseline_open_in_full_24
                } else {
                    R.drawable.ic_baseline_close_fullscreen_24
                }
            )
        }

        insertPlaceholder.setOnClickListener {
            // Inserts the placeholder at the cursor position instead of appending it to the end of
            // the command.
            commandEdit.editableText.insert(commandEdit.selectionStart, " {{content}}")
        }
        defaultCommand.setOnClickListener {
            // Reads the selected spinner position as an index into AiActionType.values() to find
            // that type's default command.
            val actionType = AiActionType.values()[actionTypeSpinner.selectedItemPosition]
            // An empty field is filled straight away, while existing text is replaced only after
            // the user confirms the overwrite.
            if (commandEdit.text.isNullOrEmpty()) {
                setTextAndClearSpans(commandEdit, actionType.defaultCommand)
            } else {
                AlertDialog.Builder(this)
                    .setTitle("使用默认命令")
                    .setMessage("确定要使用默认命令吗？\n：${actionType.defaultCommand}\n\n这将会覆盖当前输入框内容。")
                    .setPositiveButton("确定") { _, _ ->
                        setTextAndClearSpans(commandEdit, actionType.defaultCommand)
                    }
                    .setNegativeButton("取消", null)
                    .show()
            }
        }

        // The spinner lists every action type except CUSTOM, showing each type's displayName.
        val actionTypes = AiActionType.values().filter { it != AiActionType.CUSTOM }
        val spinnerAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            actionTypes.map { it.displayName }
        )
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        actionTypeSpinner.adapter = spinnerAdapter

        actionTypeSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>?,
                view: View?,
                position: Int,
                id: Long
            ) {
                // In add mode, picking a type pre-fills the title with that type's abilityName,
                // while the hint text updates in both modes.
                if (!isEditing) {
                    val actionType = AiActionType.values()[position]
                    titleEdit.setText(actionType.abilityName)
                }
                actionTypeHint.text = AiActionType.values()[position].description
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Re-checks the confirm button after every edit to the title or the command.
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                updateConfirmEnabled()
            }
        }
        titleEdit.addTextChangedListener(watcher)
        commandEdit.addTextChangedListener(watcher)

        // Has no effect while the menu is still null; onCreateOptionsMenu repeats the call once
        // the menu exists.
        updateConfirmEnabled()
    }

    private fun fillFields() {
        ability?.let {
            titleEdit.setText(it.title)
            commandEdit.setText(it.command)
            // If the stored type is not found, the spinner keeps its default selection.
            val index = AiActionType.values().indexOfFirst { type -> type == it.actionType }
            if (index != -1) {
                actionTypeSpinner.setSelection(index)
            }
        }
    }

    private fun updateConfirmEnabled() {
        // Blank text counts as empty, because saveAbility trims the text before storing it.
        val canEnable = !titleEdit.text.isNullOrBlank() && !commandEdit.text.isNullOrBlank()
        menu?.findItem(R.id.action_confirm)?.isEnabled = canEnable
    }

    @Suppress("DEPRECATION")
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Keeps the menu so that later text changes can enable or disable the confirm item.
        this.menu = menu
        menuInflater.inflate(R.menu.menu_confirm, menu)
        updateConfirmEnabled()
        return true
    }

    @Suppress("DEPRECATION")
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_confirm -> {
                saveAbility()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun saveAbility() {
        // The flag is set before any work, so a second tap during the save returns immediately.
        if (isSaving) return
        isSaving = true
        try {
            val title = titleEdit.text.toString().trim()
            val command = commandEdit.text.toString().trim()
            val actionTypePosition = actionTypeSpinner.selectedItemPosition
            val actionType = AiActionType.values()[actionTypePosition]

            if (ability != null) {
                // copy keeps the existing id and description and replaces only the title, the
                // command and the action type, which AutoTaskQueue.update then receives.
                val updatedAbility = ability!!.copy(
                    title = title,
                    command = command,
                    actionType = actionType
                )
                AutoTaskQueue.update(updatedAbility)
            } else {
                // A new ability gets a fresh id from generateId and an empty description.
                val newAbility = AiAbility(
                    id = AiAbility.generateId(),
                    title = title,
                    description = "",
                    command = command,
                    actionType = actionType
                )
                AutoTaskQueue.add(newAbility)
            }
            ToastUtils.show("保存成功")
            // On success the activity closes and isSaving stays true, so no second save can start.
            finish()
        } catch (t: Exception) {
            // Clears the guard so that the user can retry after the error toast.
            isSaving = false
            ToastUtils.show("保存失败，请重试")
            Logger.error("[AI-Ability]", "saveAbility 失败: title=${titleEdit.text}, err=${t.message}")
        }
    }

    /**
     * Sets the text, then removes every span over the whole editable range, so the new command
     * keeps no spans on it.
     */
    private fun setTextAndClearSpans(text: EditText, newText: String) {
        text.setText(newText)
        val editable = text.editableText
        val spans = editable.getSpans(0, editable.length, Any::class.java)
        for (span in spans) {
            editable.removeSpan(span)
        }
    }
}
