/*
 * Lists the kinds of logged note operations, each with a Chinese label in desc.
 */
package name.sydalia.think.entity

/** An operation on notes, as the operation log records it. */
enum class OperatorType(val desc: String) {
    insertBlock("新增笔记"), deleteTag("删除标签"), importYibenBlock("导入一本笔记"), importZipBlock("导入压缩包")
}
