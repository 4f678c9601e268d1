package com.mivarex.my_ring.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** Version 4 changed no table, so the step from 3 has nothing to run. */
class Migration34 : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
    }
}
