package name.sydalia.think

import android.app.Application
import androidx.room.Room

/**
 * The application: holds the one Room database of the app.
 */
class App : Application() {

    private val database: AppDatabase by lazy {
        Room.databaseBuilder(this, AppDatabase::class.java, AppDatabase.NAME).build()
    }

    override fun onCreate() {
        super.onCreate()
        app = this
    }

    fun database(): AppDatabase = database

    companion object {
        private lateinit var app: App

        fun instance(): App = app
    }
}
