/*
 * Room database over five tables, handing out one DAO per table; build opens the file vaxwin.db.
 */
package network.imm.citizen.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [
        HouseholdMemberEntity::class,
        CourseCacheEntity::class,
        PendingOpEntity::class,
        KvEntity::class,
        TaskCardEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
abstract class VaxWinDb : RoomDatabase() {
    abstract fun household(): HouseholdDao
    abstract fun courses(): CourseDao
    abstract fun pendingOps(): PendingOpDao
    abstract fun kv(): KvDao
    abstract fun tasks(): TaskDao

    companion object {
        /**
         * Passes the application context, so no Activity is kept alive; each call builds a
         * separate database instance.
         */
        fun build(context: Context): VaxWinDb =
            Room.databaseBuilder(context.applicationContext, VaxWinDb::class.java, "vaxwin.db")
                .build()
    }
}
