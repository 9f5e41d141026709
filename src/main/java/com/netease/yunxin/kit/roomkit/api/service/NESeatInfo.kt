package com.netease.yunxin.kit.roomkit.api.service

/**
 * The seats of a room with its creator and managers.
 */
data class NESeatInfo(
    val creator: String?,
    val managers: List<String>,
    val seatItems: List<NESeatItem>,
)
