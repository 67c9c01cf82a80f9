/*
 * Lists every input-toolbar tool with its icon, name and rotation. ToolbarController looks tools
 * up here by id, and the order of this list is the order of the "more" menu.
 */
package name.sydalia.think

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** One tool of the input toolbar. */
class ToolbarItem(
    val id: String,
    @DrawableRes val iconRes: Int,
    @StringRes val nameRes: Int,
    val rotation: Float = 0f
)

/** Every tool the input toolbar knows, and the toolbar it starts with. */
object ToolbarRegistry {

    /**
     * Moving a line down reuses the move-up icon, turned 180 degrees.
     */
    private val tools = listOf(
        ToolbarItem("tag", R.drawable.ic_tool_tag, R.string.tool_tag),
        ToolbarItem("checkbox", R.drawable.ic_tool_checkbox, R.string.tool_checkbox),
        ToolbarItem("time", R.drawable.ic_tool_time, R.string.tool_time),
        ToolbarItem("undo", R.drawable.ic_tool_undo, R.string.tool_undo),
        ToolbarItem("redo", R.drawable.ic_tool_redo, R.string.tool_redo),
        ToolbarItem("quick", R.drawable.ic_tool_quick, R.string.tool_quick),
        ToolbarItem("line_move_up", R.drawable.ic_tool_line_move, R.string.tool_line_move_up),
        ToolbarItem("line_move_down", R.drawable.ic_tool_line_move, R.string.tool_line_move_down, 180f),
        ToolbarItem("func", R.drawable.ic_tool_func, R.string.tool_func)
    )

    fun allTools(): List<ToolbarItem> = tools

    /**
     * The starting toolbar. "func" comes last, where showTools would put it anyway.
     */
    fun defaultToolIds() = listOf("tag", "checkbox", "time", "undo", "redo", "func")

    /**
     * An unknown id gives null, and showTools drops it.
     */
    fun findTool(id: String): ToolbarItem? = tools.find { it.id == id }
}
