package com.netease.yunxin.kit.roomkit.api.service

/**
 * The services a new room gets.
 */
data class NECreateRoomOptions(
    val enableRtc: Boolean = true,
    val enableChatroom: Boolean = true,
    val enableWhiteboard: Boolean = false,
    val enableRecord: Boolean = false,
    val enableLive: Boolean = false,
)
