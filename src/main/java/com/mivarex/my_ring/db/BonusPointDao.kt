/*
 * Room access to BonusPoint rows, where every query filters by one account. Both inserts replace
 * any existing row that has the same dateTime key. Range queries exclude both bounds, so a row
 * matches only when startTs < dateTime < endTs. SQLite resolves the DateTime spelling to the
 * dateTime column because identifiers are case-insensitive.
 */
package com.mivarex.my_ring.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update

@Dao
interface BonusPointDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: BonusPoint)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(data: Array<BonusPoint>)

    @Update
    fun update(vararg data: BonusPoint)

    @Delete
    fun delete(vararg data: BonusPoint): Int

    /**
     * Returns a single row: when several rows match, Room keeps only the first one, which is the
     * earliest by date.
     */
    @Query("SELECT * FROM bonusPoint where account = :account and dateTime > :startTs and DateTime <:endTs order by date asc")
    fun load(account:String, startTs: Long, endTs: Long): BonusPoint?

    @Query("SELECT * FROM bonusPoint where account = :account and dateTime >= :offsetTs order by date limit 7")
    fun load(account:String, offsetTs: Long): List<BonusPoint>

    /**
     * first and last sort on the date string, so their order is lexical on that text, not numeric
     * on dateTime.
     */
    @Query("SELECT * FROM bonusPoint where account = :account and dateTime > :startTs and DateTime <:endTs order by date asc limit 1")
    fun first(account:String, startTs: Long, endTs: Long): BonusPoint?

    @Query("SELECT * FROM bonusPoint where account = :account and dateTime > :startTs and DateTime <:endTs order by date desc limit 1")
    fun last(account:String, startTs: Long, endTs: Long): BonusPoint?

    @Query("select dateTime from bonusPoint where account = :account order by dateTime asc limit 1")
    fun firstTs(account:String):Long?

    @Query("select dateTime from bonusPoint where account = :account order by dateTime desc limit 1")
    fun lastTs(account:String):Long?

    @Query("SELECT count(*) FROM bonusPoint where account = :account and dateTime > :startTs and DateTime <:endTs")
    fun getCount(account:String, startTs: Long, endTs: Long): Int
}
