/*
 * Integer codes that a device sends to ask the phone to act: ring, camera, calls, media playback,
 * volume, weather and a time refresh.
 */
package com.mivarex.gswellness.hardware.composer.constants

/**
 * Codes run from 1 to 13, so zero is not an action code here.
 */
object DeviceActionType {
    /**
     * 振铃
     */
    const val VIBRATE_RING = 1

    /**
     * 拍照
     */
    const val TAKE_PHOTO = 2

    /**
     * 挂断电话
     */
    const val HANG_UP = 3

    /**
     * 请求天气
     */
    const val REQUEST_WEATHER = 4

    /**
     * 接听电话
     */
    const val ANSWER_PHONE = 5

    /**
     * 播放/暂停
     */
    const val RESUME_PAUSE = 6

    /**
     * 下一首
     */
    const val PLAY_NEXT = 7

    /**
     * 上一首
     */
    const val PLAY_PREVIOUS = 8

    /**
     * 打开摄像头
     */
    const val TURN_ON_CAMERA = 9

    /**
     * 关闭摄像头
     */
    const val TURN_OFF_CAMERA = 10

    /**
     * 请求时间刷新
     */
    const val REQUEST_TIME = 11

    /**
     * 音量加
     */
    const val VOLUME_UP = 12

    /**
     * 音量减
     */
    const val VOLUME_DOWN = 13
}
