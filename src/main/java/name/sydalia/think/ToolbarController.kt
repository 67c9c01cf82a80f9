/*
 * Builds and drives the input toolbar of an editor. attachRoot inflates the bar, lays out the
 * tools and registers for change broadcasts. showTools rebuilds the row from the saved order each
 * time, filtered by hiddenTools and the settings, and records the shown views in toolViews. Clicks
 * go to run, which edits params.editText directly, or to showMore for the other tools. The cursor
 * callbacks mark tool views, and onDestroy undoes both receiver registrations.
 */
package name.sydalia.think

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * The input toolbar under an editor: the user's tools (in the order set in ToolbarEditorActivity,
 * rebuilt when that order or the toolbar settings change), "more" with the other tools, and send.
 */
class ToolbarController(private val params: InputParams, private val activity: Activity) {

    /**
     * Only used in the log line.
     */
    private var scene = InputScene.normal
    private var onSend: ((View) -> Unit)? = null
    private lateinit var llTools: LinearLayout
    private lateinit var tvSend: TextView
    private lateinit var pbSend: View
    /**
     * Ids hidden by setAlbumVisible and setMoreFuncVisible. They are kept across rebuilds.
     */
    private val hiddenTools = mutableSetOf<String>()
    /**
     * The tools now in the row, by id. showMore leaves these out, and the cursor callbacks and
     * "quick" find their views here.
     */
    private val toolViews = mutableMapOf<String, View>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = showTools()
    }

    fun setInputScene(scene: InputScene) {
        this.scene = scene
    }

    /**
     * Must run before any other method that touches the lateinit views or rebuilds the row.
     */
    fun attachRoot(container: FrameLayout) {
        val root = LayoutInflater.from(activity).inflate(R.layout.view_input_toolbar, container, true)
        llTools = root.findViewById(R.id.llTools)
        tvSend = root.findViewById(R.id.tvSend)
        pbSend = root.findViewById(R.id.pbSend)
        tvSend.setOnClickListener { onSend?.invoke(it) }
        showTools()
        // The input settings announce it in-process, the toolbar editor as an app broadcast.
        val filter = IntentFilter(BroadcastActions.toolbarChangedAction)
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, filter)
        // The receiver is registered both ways, so onDestroy unregisters both.
        ContextCompat.registerReceiver(activity, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /** Whether the settings let this tool show. */
    private fun allowed(id: String): Boolean {
        val settings = AppHolder.settings()
        val prefs = appPrefs()
        // Each clause blocks only its own tool when its setting is off. Both preferences show
        // their tool by default.
        return (id != "quick" || settings.isQuickToolEnabled()) &&
            (!id.startsWith("line_move") || settings.isLineMoveEnabled()) &&
            (id != "checkbox" || prefs.getBoolean("showCheckBoxInToolbar", true)) &&
            (id != "time" || prefs.getBoolean("showTimeInToolbar", true))
    }

    private fun showTools() {
        llTools.removeAllViews()
        toolViews.clear()
        // "func" always ends up last, even when the order lacks it: the order [func, tag, time]
        // gives [tag, time, func].
        val ids = AppHolder.settings().toolbarOrder().filter { it != "func" } + "func"
        // Ids that are hidden, not allowed or unknown to ToolbarRegistry are skipped.
        for (tool in ids.filter { it !in hiddenTools && allowed(it) }.mapNotNull { ToolbarRegistry.findTool(it) }) {
            val view = LayoutInflater.from(activity).inflate(R.layout.item_toolbar, llTools, false)
            view.findViewById<ImageView>(R.id.ivIcon).apply {
                setImageResource(tool.iconRes)
                rotation = tool.rotation
            }
            view.contentDescription = activity.getString(tool.nameRes)
            view.setOnClickListener { if (tool.id == "func") showMore(it) else run(tool.id) }
            llTools.addView(view)
            toolViews[tool.id] = view
        }
        Logger.forTag("Toolbar").log("scene=$scene tools=${toolViews.keys}")
    }

    private fun showMore(anchor: View) {
        // Menu item ids are indexes into others, and the click listener uses them to find the
        // tool.
        val others = ToolbarRegistry.allTools().filter { it.id !in toolViews && allowed(it.id) }
        val menu = PopupMenu(activity, anchor)
        others.forEachIndexed { i, tool -> menu.menu.add(0, i, i, tool.nameRes) }
        menu.setOnMenuItemClickListener { run(others[it.itemId].id); true }
        menu.show()
    }

    private fun run(id: String) {
        val editor = params.editText ?: return
        val text = editor.text.toString()
        // selectionStart is -1 when the editor has no selection, so it is clamped to the start.
        val pos = editor.selectionStart.coerceAtLeast(0)
        // checkbox inserts at the start of the cursor's line. In "ab\ncd" with the cursor at 4,
        // the last newline before it is at 2, so "- [ ] " goes in at 3. At position 0, lastIndexOf
        // gives -1, so it goes in at 0.
        when (id) {
            "undo" -> params.redoUndoHelper?.undo()
            "redo" -> params.redoUndoHelper?.redo()
            "tag" -> editor.text?.insert(pos, "#")
            "checkbox" -> editor.text?.insert(text.lastIndexOf('\n', pos - 1) + 1, "- [ ] ")
            "time" -> editor.text?.insert(pos, SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date()))
            "quick" -> QuickPhrases.show(activity, toolViews[id] ?: llTools, editor)
            "line_move_up", "line_move_down" -> {
                val lines = text.split("\n").toMutableList()
                // The cursor's line is the number of newlines before it.
                val line = text.substring(0, pos).count { it == '\n' }
                val to = if (id == "line_move_up") line - 1 else line + 1
                // The first line cannot move up, nor the last line down.
                if (to !in lines.indices) return
                Collections.swap(lines, line, to)
                editor.setText(lines.joinToString("\n"))
                // Places the cursor at the start of the moved line. For "a\nbb\nc" with the cursor
                // in bb moved down, the lines become [a, c, bb] and the cursor goes to 2 + 2 = 4.
                editor.setSelection(lines.take(to).sumOf { it.length + 1 })
            }
        }
    }

    fun setOnSendClickCallback(callback: (View) -> Unit) {
        onSend = callback
    }

    fun hideSend() {
        tvSend.visibility = View.GONE
    }

    fun setAlbumVisible(visible: Boolean) = setToolVisible("album", visible)

    fun setMoreFuncVisible(visible: Boolean) = setToolVisible("func", visible)

    private fun setToolVisible(id: String, visible: Boolean) {
        // Rebuilds the row at once, so this also needs attachRoot first.
        if (visible) hiddenTools.remove(id) else hiddenTools.add(id)
        showTools()
    }

    fun enableSendAction(enabled: Boolean) {
        tvSend.isEnabled = enabled
    }

    fun showSendLoading() {
        // INVISIBLE keeps the button's space, so the bar does not shift while the progress view
        // shows.
        tvSend.visibility = View.INVISIBLE
        pbSend.visibility = View.VISIBLE
    }

    fun restoreSendButton() {
        pbSend.visibility = View.GONE
        tvSend.visibility = View.VISIBLE
    }

    fun onCursorLineChanged(line: String) {
        // Marks the checkbox tool when the line, with leading spaces ignored, starts a check item.
        toolViews["checkbox"]?.isSelected = line.trimStart().startsWith("- [")
    }

    fun onCursorMark(type: MarkCharsType) {
        // Activates the tool whose id equals the constant's name and clears every other tool.
        toolViews.forEach { (id, view) -> view.isActivated = id == type.name }
    }

    fun onDestroy() {
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver)
        activity.unregisterReceiver(receiver)
    }
}
