/*
 * Wraps an SM.MS upload response in AbsResult, answering success, link, delete link, file id and
 * message straight from its own fields and from the nested Data.
 */
package name.sydalia.upload.entity

import name.sydalia.upload.activity.entity.smms.Smms

/**
 * Every property has a default, so an instance built with no arguments reports isSuccess() as
 * false.
 */
data class UploadSmmsResult(
    val RequestId: String="",
    val code: String="",
    val `data`: Smms.Data=Smms.Data(),
    val message: String="",
    val success: Boolean=false
) : AbsResult() {
    override fun isSuccess(): Boolean {
        return success
    }

    override fun url(): String? {
        return `data`.url
    }

    override fun deleteUrl(): String? {
        return `data`.delete
    }

    /**
     * The upload's hash serves as the file id.
     */
    override fun fileId(): String {
        return `data`.hash
    }

    override fun msg(): String? {
        return message
    }

    override fun serverName(): String {
        return "SM.MS"
    }

    // A non-numeric code yields -1
    override fun code(): Int {
        return try {
            // For example, "200" gives 200.
            code.toInt()
        } catch (e: Exception) {
            -1
        }
    }

    override fun toString(): String {
        // The backticks around data are printed literally.
        return "UploadSmmsResult(RequestId='$RequestId', code='$code', `data`=${`data`}, message='$message', success=$success)"
    }
}
