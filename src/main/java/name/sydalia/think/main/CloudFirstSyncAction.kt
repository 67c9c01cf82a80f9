/*
 * Suspending entry point that runs a full sync through the shared sync service.
 */
package name.sydalia.think.main

import name.sydalia.think.SyncService

suspend fun runCloudFirstSync() {
    SyncService.instance.syncAll()
}
