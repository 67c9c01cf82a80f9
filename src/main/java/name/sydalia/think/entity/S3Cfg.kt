/*
 * Holds the settings for reaching an S3 bucket; isValid checks only that the keys, endpoint and
 * bucket are not blank, so a blank region still passes.
 */
package name.sydalia.think.entity

/** An S3 bucket: the keys, the endpoint, the bucket, its region and whether addresses are path style. */
data class S3Cfg(
    val accessKeyId: String,
    val secretAccessKey: String,
    val endpoint: String,
    val bucket: String,
    val region: String,
    val enablePathStyle: Boolean
) {
    fun isValid() = accessKeyId.isNotBlank() && secretAccessKey.isNotBlank() && endpoint.isNotBlank() && bucket.isNotBlank()
}
