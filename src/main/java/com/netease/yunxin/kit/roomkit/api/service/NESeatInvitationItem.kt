package com.netease.yunxin.kit.roomkit.api.service

/**
 * A pending seat invitation of [user] to [seatIndex].
 */
data class NESeatInvitationItem(
    val seatIndex: Int,
    val user: String,
    val userName: String?,
    val icon: String?,
)
