/*
 * Declares the Room schema: the entity tables, one DAO accessor for each, and a Date converter
 * applied to all of them. App builds the database under NAME, and getInstance returns that
 * database.
 */
package name.sydalia.think

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverter
import androidx.room.TypeConverters
import name.sydalia.think.entity.BlockLinkRef
import name.sydalia.think.entity.InboxOperator
import name.sydalia.think.entity.XBlock
import name.sydalia.think.entity.XQuick
import name.sydalia.think.entity.XTag
import name.sydalia.think.entity.XTagRef
import name.sydalia.think.sync.queue.SyncQueueDao
import name.sydalia.think.sync.queue.SyncQueueEntity
import java.util.Date

@Database(
    entities = [XBlock::class, MediaItem::class, XTag::class, HistoryItem::class, XQuick::class,
        BlockLinkRef::class, XTagRef::class, InboxOperator::class, LinkData::class, SyncQueueEntity::class],
    version = 1,
    exportSchema = false
)
/**
 * Declared on the database itself, so every entity and DAO may use Date fields.
 */
@TypeConverters(AppDatabase.DateConverter::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun blockDao(): BlockRepository

    abstract fun mediaDao(): MediaDao

    abstract fun tagDao(): TagDao

    abstract fun historyDao(): HistoryRepository.Dao

    abstract fun quickDao(): QuickDao

    abstract fun blockLinkDao(): BlockLinkDao

    abstract fun tagRefDao(): TagCountRepository

    abstract fun actionDao(): ActionDao

    abstract fun linkDataDao(): LinkDataDao

    abstract fun syncQueueDao(): SyncQueueDao

    /** Dates are stored as epoch milliseconds. */
    class DateConverter {
        @TypeConverter
        fun toMillis(date: Date?): Long? = date?.time

        @TypeConverter
        fun toDate(millis: Long?): Date? = millis?.let { Date(it) }
    }

    companion object {
        /**
         * The file name App passes to Room's builder.
         */
        const val NAME = "think.db"

        /**
         * Returns the database App already holds, building it on first use.
         */
        fun getInstance(): AppDatabase = App.database
    }
}
