package com.netease.yunxin.kit.roomkit.api.service

/**
 * Seats of a new room. Modes: 1 = a seat request needs a manager's approval / an invitation needs
 * the user's confirmation, 0 = granted at once.
 */
data class NESeatInitParams(
    val seatCount: Int,
    val seatRequestApprovalMode: Int = 1,
    val seatInvitationConfirmMode: Int = 1,
)
