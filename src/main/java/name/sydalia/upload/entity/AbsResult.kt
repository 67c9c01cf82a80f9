/*
 * Contract for a host's upload answer, read into the fields the app needs.
 */
package name.sydalia.upload.entity

/** A host's answer to an upload, read into what the app needs of it. */
abstract class AbsResult {
    abstract fun isSuccess(): Boolean
    abstract fun url(): String?
    abstract fun deleteUrl(): String?
    abstract fun fileId(): String
    abstract fun msg(): String?
    abstract fun serverName(): String
    abstract fun code(): Int
}
