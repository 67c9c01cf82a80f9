/*
 * Names the places a backup event can write to.
 */
package name.sydalia.think

/**
 * Where a backup is written.
 */
enum class BackupLocation {
    local, webDAV, s3
}
