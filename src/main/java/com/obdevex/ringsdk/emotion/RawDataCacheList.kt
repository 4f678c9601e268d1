package com.obdevex.ringsdk.emotion

//rawdata缓存列表
data class RawDataCacheList(
    var pktListMapId: Long,
    var datetime: Long,//时间
    var dataType: Int,
    //每多少包数据回复一次包ACK
    var pktAckFreq: Int = 0x05,
    //起始包序号
    var pktStartNum: Int = 0x01,
    //最后一个ack包序号
    var curAckSn: Int = 0x00,
    //最后一个ack包时间
    var curAckTime: Long = 0L,
    //当前数据帧已经收到的ack包数
    var curAckCount: Int = 0,
    //数据缓存列表
    var pktList: List<ByteArray>
)
