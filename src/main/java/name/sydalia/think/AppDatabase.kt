package name.sydalia.think

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import name.sydalia.think.entity.XBlock
import java.util.Date

@Database(entities = [XBlock::class, MediaItem::class], version = 1, exportSchema = false)
@TypeConverters(AppDatabase.DateConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun blockDao(): BlockRepository

    abstract fun mediaDao(): MediaDao

    /** Dates are stored as epoch milliseconds. */
    class DateConverter {
        @TypeConverter
        fun toMillis(date: Date?): Long? = date?.time

        @TypeConverter
        fun toDate(millis: Long?): Date? = millis?.let { Date(it) }
    }

    companion object {
        const val NAME = "think.db"
    }
}
