package com.mivarex.my_ring.db

interface SleepDataTagDao {

    fun insert(data: SleepDataTag)

    fun insert(data: Array<SleepDataTag>)

    /**
     * SleepDataTagEdit has no account or type fields, so this update is given neither.
     */
    fun update(data: SleepDataTagEdit)

    fun update(data: Array<UpdateHighlight>)

    fun delete(data: Array<SleepDataTag>)

    fun deleteById(id: Int)

    fun load(): Array<SleepDataTag>

    fun loadDailyTags(account: String, type: Int, yd: String): List<DailyTags>

    fun loadHighlightList(account: String, type: Int): List<HighlightTag>

    /**
     * Nullable result, matching SleepDataTag.highLight, which may be null.
     */
    fun getHighlightById(id: Int): String?

    fun getDailyTagsCount(account: String, type: Int, yd: String): Int
}
