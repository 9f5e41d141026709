package com.netease.yunxin.kit.roomkit.api.service

/**
 * Seat events of one room; [operateBy] is the member who did the action. Every member has an empty
 * default body.
 */
interface NESeatEventListener {
    fun seatRequestSubmittedAction(seatIndex: Int, user: String) {}

    fun seatRequestCancelledAction(seatIndex: Int, user: String) {}

    fun seatRequestApprovedAction(seatIndex: Int, user: String, operateBy: String, isAutoAgree: Boolean) {}

    fun seatRequestRejectedAction(seatIndex: Int, user: String, operateBy: String) {}

    fun seatLeaveAction(seatIndex: Int, user: String) {}

    fun seatKickedAction(seatIndex: Int, user: String, operateBy: String) {}

    fun seatInvitationReceivedAction(seatIndex: Int, user: String, operateBy: String) {}

    fun seatInvitationCancelledAction(seatIndex: Int, user: String, operateBy: String) {}

    fun seatInvitationAcceptedAction(seatIndex: Int, user: String, isAutoAgree: Boolean) {}

    fun seatInvitationRejectedAction(seatIndex: Int, user: String) {}

    fun seatManagerChangedAction(isAdd: Boolean, managers: List<String>) {}

    /** The whole seat list after a change. */
    fun seatListChangedAction(seatItems: List<NESeatItem>) {}
}
