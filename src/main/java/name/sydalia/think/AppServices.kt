/*
 * Gathers the app's service accessors and small actions behind objects that callers reach without
 * instances. Most accessors build a new CloudConfig, CloudSettings or StorageSettings on each
 * call, so they hold no state of their own. Settings changes end in a REFRESH_HOME broadcast
 * through ActionBroadcaster, and operations on notes go to the operation log on a background
 * coroutine. ThinkApp, AppFiles and UserSession hold the few pieces of state here: the workspace
 * id, the one AppFiles instance and the account id.
 */
package name.sydalia.think

import android.app.Activity
import android.content.Context
import android.os.Process
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.flow
import name.sydalia.think.entity.InboxOperator
import name.sydalia.think.entity.OperatorType
import name.sydalia.think.entity.XBlock
import java.io.File

/** What the app does when its settings change: it tells the home screen to show the notes anew. */
object AppServices {
    /**
     * The action that every settings-change call in this object broadcasts, so one receiver covers
     * style, font, rule and storage changes.
     */
    const val REFRESH_HOME = "name.sydalia.action.refreshHome"

    fun settings(): AppSettings = AppSettings.get()

    fun cloudConfig() = CloudConfig()

    fun getCloudConfig() = CloudConfig()

    fun cloudSettings() = CloudSettings()

    fun storage() = StorageSettings()

    /**
     * A property twin of storage(): the getter runs on each read, so every read gets a new
     * StorageSettings.
     */
    val storage: StorageSettings
        get() = StorageSettings()

    /** The recycle bin's entry of the main screen. */
    fun trashEntry() = ClickMode.trash

    /** The WebDAV backup settings: whether a server is set and when the last backups were made. */
    fun setting() = CloudConfig()

    fun cloudAccount() = CloudSettings()

    /** Hands the backup screen to its view model. */
    fun attach(activity: Activity, vm: BackupViewModel, owner: LifecycleOwner) = vm.attachActivity(activity)

    /**
     * Same as attach; neither uses the owner.
     */
    fun bindViewModel(activity: Activity, vm: BackupViewModel, owner: LifecycleOwner) = attach(activity, vm, owner)
    fun storageSettings() = StorageSettings()

    /** The storage type chosen now. */
    fun storageType() = StorageSettings().currentType()

    /** The saved S3 config. */
    fun s3Config() = CloudSettings().loadS3Config()

    /** After the notes' files moved: the home screen shows the notes anew. */
    fun reloadStorage() = AppServicesHolder.reload()

    /** Makes a file the app owns readable again; true when it is. */
    fun fixReadPermission(file: File): Boolean = file.setReadable(true) && file.canRead()

    /**
     * Style and font changes both end in the same refresh broadcast, and nothing held in memory is
     * dropped here.
     */
    fun onStyleChanged() = ActionBroadcaster.send(REFRESH_HOME)

    fun onFontModeChanged() = ActionBroadcaster.send(REFRESH_HOME)

    /**
     * Also reached through the AppServicesHolder alias below; reload sends the same broadcast as
     * refresh and reloadStorage.
     */
    object AppServicesHolder {
        fun reload() = ActionBroadcaster.send(REFRESH_HOME)

        fun instance() = AppServices

        /** Drops the cloud service made for the saved config, so that it is made anew when next needed. */
        fun reloadCloudService() = CloudServiceHolder.instance.reload()
    }

    fun instance() = this

    fun refresh() = AppServicesHolder.reload()

    /** The record of deleting the tag [tagId], for the cloud. */
    fun tagDeleteAction(tagId: Long) =
        InboxOperator(type = OperatorType.deleteTag, targetContent = tagId.toString(), time = System.currentTimeMillis())

    val holder: AppServices get() = this

    /** This is the phone app, not the desktop one. */
    fun isDesktopVersion() = false

    /** The rule screen's model needs nothing from the app's services. */
    fun setup(activity: Activity, events: PatchEvents, owner: LifecycleOwner) {}

    /** The home screen shows its review anew under the saved rule. */
    fun onRuleChanged(context: Context) = ActionBroadcaster.send(REFRESH_HOME)

    /** Quick input, as SettingQuickActivity switches it. */
    fun isQuickEnabled() = AppSettings.cloudSettings.isQuickEnabled()

    /** The settings as one snapshot, read where it is collected. */
    fun snapshot(): Flow<Map<String, *>> = flow { emit(appPrefs().all) }

    /** Hands an operation on a note to the operation log. */
    fun dispatchOperation(type: OperatorType, block: XBlock) = logOperation(type, block.content.orEmpty())

    /** Records an operation on the notes in the operation log. */
    fun logOperation(type: OperatorType, content: String) = GlobalScope.launch {
        // Launched on GlobalScope, so the insert outlives the caller and a failure is not reported
        // back; the returned Job is the only handle. The time is read inside the coroutine, when
        // the insert runs.
        App.getInstance().actionDao().insert(InboxOperator(type = type, targetContent = content, time = System.currentTimeMillis()))
    }

    /** Uploads the notes waiting in the sync queue, when a cloud is configured. */
    fun syncData() {
        // The configured check runs on the caller's thread before anything is launched, so with no
        // cloud set up nothing is started.
        if (SyncService.instance().isConfigured()) GlobalScope.launch { SyncService.instance().processQueue() }
    }
}

typealias AppServicesHolder = AppServices.AppServicesHolder

object ThinkApp {
    /** Drops what the app keeps in memory of the card style, before the app starts anew. */
    fun restart() = notifyStyleChanged()

    /**
     * Drops DemoRenderer's cached state; restart calls only this, so the process keeps running.
     */
    fun notifyStyleChanged() = DemoRenderer.instance().invalidate()

    /** The tag names the editors suggest after "#". */
    val tags = TagNames

    /**
     * Starts at 0 and is only set by callers; nothing here stores it, so a new process starts at 0
     * again.
     */
    var currentWorkspaceId = 0L

    /** Ends the process, so settings read once at start take effect on the next start. */
    fun exit() {
        // Kills this process at once, without finishing any screen first.
        Process.killProcess(Process.myPid())
    }
}

/** The app's files: its data folder and temp folder, copies into its own storage, and the backups it reads. */
class AppFiles private constructor() {

    /** Copies a file into the app's own storage and returns the copy's path. */
    fun copyToInnerStorage(file: File): String {
        // The copy is named after the source, so two sources with the same name share one copy and
        // the later overwrites it; copyTo creates the images folder when it is missing.
        val copy = File(File(App.instance().filesDir, "images"), file.name)
        file.copyTo(copy, overwrite = true)
        return copy.path
    }

    fun settings() = AppSettings.get()

    /** The app's data folder, where a backup's files go. */
    fun rootDir() = File(StorageManager.getInstance().dataDir())

    /** Reads the backups the user picks. */
    fun resolver() = BackupRestorer

    fun getRootDir() = rootDir()

    /** Empties the temp folder of the data folder; gives the files found and the files deleted. */
    fun clearTempFiles(): Pair<Int, Int> {
        // listFiles gives null when temp is missing or is not a folder, and orEmpty turns that
        // into (0, 0).
        val files = File(rootDir(), "temp").listFiles().orEmpty()
        // Counts each entry whose recursive delete succeeded: with 3 entries and one that cannot
        // be removed, the result is (3, 2).
        return Pair(files.size, files.count { it.deleteRecursively() })
    }

    companion object {
        /**
         * Built once with the companion; the private constructor keeps it the only instance, and
         * instance, get and getInstance all return it.
         */
        private val instance = AppFiles()

        fun instance() = instance

        fun get() = instance

        fun getInstance() = instance
    }
}

typealias AppGlobal = AppServices

/** The account the app works for. */
object UserSession {
    object UserSessionHolder {
        /**
         * Empty until update is called; the private setter leaves update as the only way to change
         * it, and nothing here keeps it past the process.
         */
        var userId = ""
            private set

        fun update(userId: String) {
            this.userId = userId
        }
    }
}
