package com.netease.yunxin.kit.roomkit.api

import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcStats

/**
 * Receives the RTC engine's periodic statistics of the room's channel.
 */
interface NERoomRtcStatsListener {
    fun onRtcStats(stats: NERoomRtcStats) {}
}
