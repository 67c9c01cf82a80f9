package name.sydalia.think

import androidx.room.Database
import androidx.room.RoomDatabase
import name.sydalia.think.entity.XBlock

@Database(entities = [XBlock::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {

    abstract fun blockDao(): BlockRepository

    companion object {
        const val NAME = "think.db"
    }
}
