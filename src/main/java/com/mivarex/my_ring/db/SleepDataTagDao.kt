/*
 * Stores and reads SleepDataTag rows. The two update methods write partial field sets matched by
 * id. Reads filter by account, type and date text, except load and the id lookups.
 */
package com.mivarex.my_ring.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface SleepDataTagDao {

    /**
     * With no conflict strategy given, a clashing id makes the insert fail.
     */
    @Insert
    fun insert(data: SleepDataTag)

    @Insert
    fun insert(data: Array<SleepDataTag>)

    /**
     * Matches the row by id and writes only date, tags and highLight.
     */
    @Update(entity = SleepDataTag::class)
    fun update(data: SleepDataTagEdit)

    /**
     * Partial update, matched by primary key, writing only the fields UpdateHighlight carries.
     */
    @Update(entity = SleepDataTag::class)
    fun update(data: Array<UpdateHighlight>)

    @Delete
    fun delete(data: Array<SleepDataTag>)

    @Query("delete from SleepDataTag where id = :id")
    fun deleteById(id: Int)

    /**
     * Returns rows of every account.
     */
    @Query("select * from SleepDataTag")
    fun load(): Array<SleepDataTag>

    @Query("select id, date, tags from SleepDataTag where account = :account and type = :type and date = :yd")
    fun loadDailyTags(account: String, type: Int, yd: String): List<DailyTags>

    /**
     * date is returned as yd, and the newest date text comes first.
     */
    @Query("select id, date as yd, highLight from SleepDataTag where account = :account and type = :type and highLight is not null order by date desc")
    fun loadHighlightList(account: String, type: Int): List<HighlightTag>

    @Query("select highLight from SleepDataTag where id = :id")
    fun getHighlightById(id: Int): String?

    @Query("select count(*) from SleepDataTag where account = :account and type = :type and date = :yd")
    fun getDailyTagsCount(account: String, type: Int, yd: String): Int
}
