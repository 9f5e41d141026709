package com.netease.yunxin.kit.roomkit.api.model

/**
 * Statistics of the room's RTC channel: [totalDuration] is the seconds since the local user joined.
 */
data class NERoomRtcStats(
    val totalDuration: Long = 0,
)
