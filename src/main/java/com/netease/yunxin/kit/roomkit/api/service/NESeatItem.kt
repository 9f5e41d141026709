package com.netease.yunxin.kit.roomkit.api.service

/**
 * One seat: its [status], the [user] on it, how they got there ([onSeatType]) and when it last
 * changed.
 */
data class NESeatItem(
    val seatIndex: Int,
    val status: Int,
    val user: String?,
    val userName: String?,
    val icon: String?,
    val onSeatType: Int,
    val updated: Long,
)
