/*
 * Backs the migration screen. scan counts the unsynced notes off the main thread and publishes a
 * ScanState. startMigration hands the upload to the foreground service and switches the screen to
 * the Migrating state. The running flag is set here when the upload starts, but only a caller of
 * setMigrating clears it; nothing here watches the service finish.
 */
package name.sydalia.think

import android.app.Application
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import name.sydalia.think.sync.migration.MigrationForegroundService

/** Where the migration screen's scan of the notes not yet in the cloud stands. */
sealed class ScanState {
    object Scanning : ScanState()

    /** [count] notes wait for the upload. */
    class Found(private val count: Int) : ScanState() {
        fun count() = count
    }

    object AllSynced : ScanState()

    class Error(private val message: String) : ScanState() {
        fun message() = message
    }

    /**
     * Set only by startMigration, never by a scan.
     */
    object Migrating : ScanState()
}

/** The migration screen's state: the scan of the unsynced notes, and whether the upload service runs. */
class MigrationViewModel(application: Application) : AndroidViewModel(application) {

    private val scanState = MutableLiveData<ScanState>()
    private val migrating = MutableLiveData(false)

    /** The scan's state. */
    fun scanState(): LiveData<ScanState> = scanState

    /** Whether an upload runs. */
    fun isMigrating(): LiveData<Boolean> = migrating

    /** Counts the notes not in the cloud yet. */
    fun scan() {
        // Published synchronously before the coroutine runs, so the screen shows it at once.
        // Because it assigns value, scan must be called on the main thread.
        scanState.value = ScanState.Scanning
        viewModelScope.launch {
            scanState.value = try {
                // Only the size of the list is kept. A DAO error becomes an Error state carrying
                // the exception's message, or its toString when the message is null.
                val count = withContext(Dispatchers.IO) { App.database.blockDao().getUnsynced().size }
                if (count > 0) ScanState.Found(count) else ScanState.AllSynced
            } catch (e: Exception) {
                ScanState.Error(e.message ?: e.toString())
            }
        }
    }

    fun setMigrating(running: Boolean) {
        migrating.value = running
    }

    /** Starts the upload of the unsynced notes to [cloudType] in the background service. */
    fun startMigration(cloudType: CloudType, mode: UploadMode) {
        // The cloud type and mode travel as enum names, so the service has to parse them back with
        // the same constant names.
        val intent = Intent(getApplication(), MigrationForegroundService::class.java)
            .setAction(MigrationForegroundService.ACTION_START)
            .putExtra(MigrationForegroundService.EXTRA_CLOUD_TYPE, cloudType.name)
            .putExtra(MigrationForegroundService.EXTRA_UPLOAD_MODE, mode.name)
        // ContextCompat uses startForegroundService on API 26 and later. There the service must
        // put itself in the foreground soon after it starts.
        ContextCompat.startForegroundService(getApplication(), intent)
        setMigrating(true)
        scanState.value = ScanState.Migrating
    }
}
