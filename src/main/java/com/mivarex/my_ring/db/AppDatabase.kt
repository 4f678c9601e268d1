/*
 * Room database over six entity tables, reached through one process-wide instance that exposes
 * five DAOs. init must run before singleton is read, because the getter force-unwraps the stored
 * instance and throws while it is still null. The build allows queries on the main thread and
 * registers four chained migrations that lead up to schema version 5.
 */
package com.mivarex.my_ring.db

import android.content.Context
import androidx.room.Database
import androidx.room.RoomDatabase
import com.mivarex.my_ring.util.createRoom

@Database(
    entities = [Historical::class, SleepData::class, MfTrainingHistory::class
        ,WorkoutData::class,SleepDataTag::class,BonusPoint::class
    ],
    version = 5
)
abstract class AppDatabase : RoomDatabase() {

    abstract val historicalDao: HistoricalDao

    abstract val workoutData: WorkoutDataDao

    abstract val sleepDataDao: SleepDataDao

    abstract val sleepDataTagDao: SleepDataTagDao

    abstract val bonusPointDao: BonusPointDao

    companion object {
        /**
         * Null until init runs; each later init call replaces it with a freshly built instance.
         */
        private var appDatabase: AppDatabase? = null
        fun init(context: Context) {
            appDatabase =
                context.createRoom(AppDatabase::class.java, "GSRingDataBase.db").allowMainThreadQueries()
                    .addMigrations(
                        Migration12(),
                        Migration23(),
                        Migration34(),
                        Migration45()
                    )
                    .build()
        }

        val singleton: AppDatabase
            get() = appDatabase!!
    }

}
