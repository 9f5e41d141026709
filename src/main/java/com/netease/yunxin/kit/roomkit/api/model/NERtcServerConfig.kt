package com.netease.yunxin.kit.roomkit.api.model

/**
 * Addresses of the RTC servers; null keeps the engine's own.
 */
data class NERtcServerConfig(
    val channelServer: String? = null,
    val statisticsServer: String? = null,
    val roomServer: String? = null,
)
