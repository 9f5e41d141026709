/*
 * Declares the seat calls of one room: reading seats, requests and invitations, opening and
 * closing seats, kicks, moves and managers. Each call answers through its NECallback, and
 * isSupported tells beforehand whether the room has seats. A request is submitted, then approved
 * or rejected, or cancelled by the requester; an invitation is sent, then accepted or rejected, or
 * cancelled by its sender.
 */
package com.netease.yunxin.kit.roomkit.api.service

import com.netease.yunxin.kit.roomkit.api.NECallback

/**
 * Seats of a room created with NESeatInitParams. In a room without seats every call fails.
 */
interface NESeatController {
    fun isSupported(): Boolean

    fun addSeatListener(listener: NESeatEventListener)

    fun removeSeatListener(listener: NESeatEventListener)

    /**
     * The example prints each NESeatItem as seatIndex:user, with "-" for a free seat.
     */
    fun getSeatInfo(callback: NECallback<NESeatInfo>)

    fun getSeatRequestList(callback: NECallback<List<NESeatRequestItem>>)

    fun getSeatInvitationList(callback: NECallback<List<NESeatInvitationItem>>)

    fun openSeats(seatIndices: List<Int>, callback: NECallback<Unit>)

    fun closeSeats(seatIndices: List<Int>, callback: NECallback<Unit>)

    /** Requests any free seat. */
    fun submitSeatRequest(callback: NECallback<Unit>)

    /**
     * Asks for one seat.
     */
    fun submitSeatRequest(seatIndex: Int, callback: NECallback<Unit>)

    /** With [exclusive], only [seatIndex] is accepted. */
    fun submitSeatRequest(seatIndex: Int, exclusive: Boolean, callback: NECallback<Unit>)

    fun cancelSeatRequest(callback: NECallback<Unit>)

    fun approveSeatRequest(user: String, callback: NECallback<Unit>)

    fun rejectSeatRequest(user: String, callback: NECallback<Unit>)

    fun sendSeatInvitation(user: String, callback: NECallback<Unit>)

    /**
     * Invites user to a given seat.
     */
    fun sendSeatInvitation(seatIndex: Int, user: String, callback: NECallback<Unit>)

    fun cancelSeatInvitation(user: String, callback: NECallback<Unit>)

    fun acceptSeatInvitation(callback: NECallback<Unit>)

    fun rejectSeatInvitation(callback: NECallback<Unit>)

    fun kickSeat(user: String, callback: NECallback<Unit>)

    fun leaveSeat(callback: NECallback<Unit>)

    /**
     * Moves the caller to another seat.
     */
    fun changeSeatIndex(seatIndex: Int, callback: NECallback<Unit>)

    fun addManager(user: String, callback: NECallback<Unit>)

    fun removeManager(user: String, callback: NECallback<Unit>)
}
