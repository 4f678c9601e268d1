/*
 * Upgrades the schema from version 2 to 3 by creating two new tables; no existing table is
 * altered.
 */
package com.mivarex.my_ring.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration23 : Migration(2,3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // IF NOT EXISTS makes this statement do nothing when the table is already present;
        // dateTime is the primary key.
        database.execSQL("CREATE TABLE IF NOT EXISTS `BonusPoint` (`dateTime` INTEGER NOT NULL, `date` TEXT NOT NULL, " +
                "`account` TEXT NOT NULL, `readinessBonus` INTEGER NOT NULL, `sleepBonus` INTEGER NOT NULL, PRIMARY KEY(`dateTime`))")
        // Column types and nullability match the MfTrainingHistory entity, with only spo nullable,
        // because Room checks the table against the entity after migrating.
        database.execSQL("CREATE TABLE IF NOT EXISTS `MfTrainingHistory` (`ts` INTEGER NOT NULL, " +
                "`date` TEXT NOT NULL, `account` TEXT NOT NULL, `duration` INTEGER NOT NULL, `hr` INTEGER NOT NULL, " +
                "`ftc` REAL NOT NULL, `spo` INTEGER, PRIMARY KEY(`ts`))")
    }

}
