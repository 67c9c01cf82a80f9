/*
 * Suspending action that runs a full sync through the shared sync service; it makes the same call
 * as the cloud-first sync.
 */
package name.sydalia.think.main

import name.sydalia.think.SyncService

suspend fun runDangerConfirmSync() {
    SyncService.instance.syncAll()
}
