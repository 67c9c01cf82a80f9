/*
 * Starts the app. onCreate stores the instance for the static accessors, installs the note-link
 * handler, the theme and the app lock, then launches tag-name loading and sync-queue repair on IO.
 * All the DAO accessors go through one lazily built Room database.
 */
package name.sydalia.think

import android.app.Application
import androidx.room.Room
import androidx.work.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import name.sydalia.think.sync.queue.SyncQueueManager

/**
 * The application: holds the one Room database of the app, sets up WorkManager, applies the saved theme, sets up
 * the app lock and mends the sync queue at start.
 */
class App : Application(), Configuration.Provider {

    private val database: AppDatabase by lazy {
        // Built on first access, not in onCreate.
        Room.databaseBuilder(this, AppDatabase::class.java, AppDatabase.NAME).build()
    }

    override fun onCreate() {
        super.onCreate()
        // Set first, so instance() works for the steps below. Any call before this line throws,
        // because app is lateinit.
        app = this
        ActionHub.setHandler(NoteLinkHandler(this))
        ThemeApplier.apply(this)
        LockHelper.install(this)
        // Neither job is awaited, so both run alongside each other and alongside whatever follows
        // onCreate.
        CoroutineScope(Dispatchers.IO).launch { TagNames.reload() }
        CoroutineScope(Dispatchers.IO).launch {
            SyncQueueManager.getInstance().run {
                // The three queue steps run one after another, in this order, within one
                // coroutine.
                recoverOnStartup()
                cleanupZombieTasks()
                cleanupDoneTasks()
            }
        }
    }

    fun database(): AppDatabase = database

    /** WorkManager starts on its first use with this (the manifest names no initializer). */
    override fun getWorkManagerConfiguration(): Configuration = Configuration.Builder().build()

    fun blockRepository(): BlockRepository = database.blockDao()

    /**
     * Returns the same DAO as blockRepository().
     */
    fun blockDao(): BlockRepository = database.blockDao()

    fun tagDao(): TagRepository = database.tagDao()

    fun tagRefDao(): TagCountRepository = database.tagRefDao()

    val tagRepository: TagRepository get() = tagDao()

    val tagCountRepository: TagCountRepository get() = tagRefDao()

    fun blockLinkDao(): BlockLinkDao = database.blockLinkDao()

    fun actionDao(): ActionDao = database.actionDao()

    companion object {
        private lateinit var app: App

        fun instance(): App = app

        // The JvmName keeps this getter from clashing on the JVM with getInstance() below.
        val instance: App @JvmName("instanceValue") get() = app

        fun getInstance(): App = app

        fun get(): App = app

        val database: AppDatabase
            get() = app.database()
    }
}

typealias AppContext = App
