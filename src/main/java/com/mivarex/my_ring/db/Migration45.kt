/*
 * Upgrades the schema from version 4 to 5 by adding two nullable columns to Historical and
 * creating WorkoutData keyed by startTs.
 */
package com.mivarex.my_ring.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration45 : Migration(4,5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // SQLite adds only one column per ALTER TABLE, so each new column needs its own statement.
        database.execSQL("ALTER TABLE `Historical` ADD COLUMN `workout` INTEGER")
        database.execSQL("ALTER TABLE `Historical` ADD COLUMN `fixedStepVer` INTEGER")
        // A second workout with the same startTs would clash on the primary key.
        database.execSQL("CREATE TABLE IF NOT EXISTS `WorkoutData` (" +
                "`startTs` INTEGER NOT NULL, `endTs` INTEGER NOT NULL, `date` TEXT NOT NULL, `account` TEXT NOT NULL, " +
                "`type` INTEGER NOT NULL, `intensity` INTEGER NOT NULL, `syncData` INTEGER, PRIMARY KEY(`startTs`))")
    }
}
