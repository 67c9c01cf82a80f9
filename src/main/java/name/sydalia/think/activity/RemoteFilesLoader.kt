package name.sydalia.think.activity

import name.sydalia.think.CloudService
import name.sydalia.think.RemoteFile

/**
 * Loads the remote file listing under "notes/".
 */
internal class RemoteFilesLoader(private val cloudService: CloudService) {
    /**
     * The listing is always fetched under the fixed "notes/" prefix. It suspends, so it must be
     * called from a coroutine.
     */
    suspend fun load(): List<RemoteFile> = cloudService.listFiles("notes/")
}
