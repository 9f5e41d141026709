package com.netease.yunxin.kit.roomkit.api.service

/**
 * A pending seat request of [user] for [seatIndex].
 */
data class NESeatRequestItem(
    val seatIndex: Int,
    val user: String,
    val userName: String?,
    val icon: String?,
)
