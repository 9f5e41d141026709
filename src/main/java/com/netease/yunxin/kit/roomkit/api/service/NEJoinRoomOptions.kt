package com.netease.yunxin.kit.roomkit.api.service

/**
 * [enableMyAudioDeviceOnJoinRtc] starts the microphone (unpublished) once the RTC channel is joined.
 */
data class NEJoinRoomOptions(
    val enableMyAudioDeviceOnJoinRtc: Boolean = false,
)
