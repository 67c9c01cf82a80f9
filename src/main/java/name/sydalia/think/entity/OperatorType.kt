package name.sydalia.think.entity

/** An operation on notes, as the operation log records it. */
enum class OperatorType { insertBlock, deleteTag, importYibenBlock, importZipBlock }
