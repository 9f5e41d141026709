package com.netease.yunxin.kit.roomkit.api.model

/**
 * An audio effect file to play; volumes are 0-100, [loopCount] -1 loops forever.
 */
data class NERoomCreateAudioEffectOption(
    val path: String,
    val loopCount: Int = 1,
    val sendEnabled: Boolean = true,
    val sendVolume: Int = 100,
    val playbackEnabled: Boolean = true,
    val playbackVolume: Int = 100,
    val startTimestamp: Long = 0,
    val progressInterval: Long = 1000,
    val sendWithAudioType: NERoomRtcAudioStreamType = NERoomRtcAudioStreamType.NERtcAudioStreamTypeMain,
)
