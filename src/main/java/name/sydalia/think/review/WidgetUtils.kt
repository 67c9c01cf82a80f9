/*
 * Turns Markdown note text into plain display text for small widget views, swapping task boxes,
 * bullets, quotes and headings for symbols and stripping emphasis marks and HTML tags.
 */
package name.sydalia.think.review

object WidgetUtils {

    fun cleanMarkdown(text: String, singleLine: Boolean = false): String {
        var cleaned = text.trim()
        // Task-box patterns must run before the plain list pattern, or "- [ ]" would become a
        // bullet followed by literal brackets.
        cleaned = cleaned.replace("(?m)^[\\s\\t]*[-+*]?\\s*\\[\\s*\\]\\s*".toRegex(), "\u2610 ") // 待办未完成
        cleaned = cleaned.replace("(?m)^[\\s\\t]*[-+*]?\\s*\\[[xX]\\]\\s*".toRegex(), "\u2611 ") // 待办已完成
        cleaned = cleaned.replace("(?m)^[\\s\\t]*[-+*] ".toRegex(), "\u2022 ")   // 无序列表
        cleaned = cleaned.replace("(?m)^[\\s\\t]*>\\s*".toRegex(), "\u258D ")    // 引用
        cleaned = cleaned.replace("(?m)^#{1,6}\\s+".toRegex(), "\uD83D\uDCCC ") // 标题图标化 (📌)
        // Removes these characters anywhere, including ones that were meant literally in the text.
        cleaned = cleaned.replace("[*`~=]".toRegex(), "")// 移除加粗(**) / 斜体(*) / 删除线(~~) / 高亮(==)  /  行内代码(`)
        cleaned = cleaned.replace("<[^>]+>".toRegex(), "") // 移除 HTML 标签 <...>
        // Single-line mode also turns newlines into spaces, so a whole note fits on one line.
        if (singleLine) cleaned = cleaned.replace("\\s+".toRegex(), " ")
        return cleaned.trim()
    }

}
