package com.netease.yunxin.kit.roomkit.api

/**
 * An external I420 video frame pushed with NERoomRtcController.pushExternalVideoFrame.
 */
class NERoomVideoFrame(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val rotation: Int = 0,
    val timestampMs: Long = 0,
)
