package com.netease.yunxin.kit.roomkit.api.model

/**
 * Format of the audio frames an observer receives; [opMode] 0 is read-only, 1 read-write.
 */
data class NERoomRtcAudioFrameRequestFormat(
    val channels: Int = 1,
    val sampleRate: Int = 48000,
    val opMode: Int = 0,
)
