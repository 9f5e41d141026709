package com.netease.yunxin.kit.roomkit.api.model

/**
 * An audio file mixed into the local audio; volumes are 0-100, [loopCount] -1 loops forever.
 */
data class NERoomCreateAudioMixingOption(
    val path: String,
    val loopCount: Int = 1,
    val sendEnabled: Boolean = true,
    val sendVolume: Int = 100,
    val playbackEnabled: Boolean = true,
    val playbackVolume: Int = 100,
    val startTimeStamp: Long = 0,
    val sendWithAudioType: NERoomRtcAudioStreamType = NERoomRtcAudioStreamType.NERtcAudioStreamTypeMain,
)
