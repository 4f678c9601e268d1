/*
 * Upgrades the Room schema from version 1 to 2 by adding nullable columns and rebuilding the
 * SleepDataTag table.
 */
package com.mivarex.my_ring.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

class Migration12 : Migration(1,2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // The new column has no default, so existing rows read null there.
        database.execSQL("ALTER TABLE `Historical` ADD COLUMN `rr` INTEGER")
        database.execSQL("ALTER TABLE `SleepData` ADD COLUMN `nap` INTEGER")
        database.execSQL("CREATE TABLE IF NOT EXISTS `SleepDataTag_new` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date` TEXT NOT NULL, `account` TEXT NOT NULL, `type` INTEGER NOT NULL, `tags` TEXT NOT NULL, `highLight` TEXT)")
        // The old table must be dropped before the rename, because the rename needs the
        // SleepDataTag name to be free.
        database.execSQL("DROP TABLE `SleepDataTag`")
        database.execSQL("ALTER TABLE `SleepDataTag_new` RENAME TO `SleepDataTag`")
    }
}
