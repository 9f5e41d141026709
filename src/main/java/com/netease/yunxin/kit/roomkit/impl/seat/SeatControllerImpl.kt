/*
 * Runs one room's seat operations (opening and closing seats, requests, invitations, kicks,
 * leaving, managers, index changes) by handing each to SeatRepository through CoroutineRunner's
 * launch, which reports the result to an NECallback. It also turns room events from a shared flow
 * into NESeatEventListener calls. The room's seat property decides whether seats are supported.
 * When they are not, no event collection starts, and the beforeLaunchAction hook calls
 * ensureSupportedOrThrow. The listener registry is shared by the event-collecting coroutine and
 * the add, remove and destroy methods.
 */
package com.netease.yunxin.kit.roomkit.impl.seat

import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.service.NESeatController
import com.netease.yunxin.kit.roomkit.api.service.NESeatEventListener
import com.netease.yunxin.kit.roomkit.api.service.NESeatInfo
import com.netease.yunxin.kit.roomkit.api.service.NESeatInvitationItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatItem
import com.netease.yunxin.kit.roomkit.api.service.NESeatRequestItem
import com.netease.yunxin.kit.roomkit.impl.IDestroyable
import com.netease.yunxin.kit.roomkit.impl.ensureSupportedOrThrow
import com.netease.yunxin.kit.roomkit.impl.model.map
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomEventDeserializer
import com.netease.yunxin.kit.roomkit.impl.model.RoomSeatProperty
import com.netease.yunxin.kit.roomkit.impl.model.SeatActionEvent
import com.netease.yunxin.kit.roomkit.impl.model.SeatItemChangeEvent
import com.netease.yunxin.kit.roomkit.impl.model.SeatManagerChangeEvent
import com.netease.yunxin.kit.roomkit.impl.repository.SeatRepository
import com.netease.yunxin.kit.roomkit.impl.utils.CoroutineRunner
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

/**
 * roomUuid is passed as the first argument of every repository call and is also used to drop
 * events that belong to other rooms.
 */
internal class SeatControllerImpl(
  private val roomUuid: String,
  property: RoomSeatProperty?,
  chatroomId: String?,
  lifecycleScope: CoroutineScope,
  private val repository: SeatRepository,
  private val roomEventsFlow: Flow<RoomEvent>,
) : CoroutineRunner(), NESeatController, IDestroyable {

  companion object {
    private const val TAG = "SeatController"
  }

  /**
   * This is true only when the property is non-null and its init flag is exactly true, so a null
   * property makes seats unsupported.
   */
  private val supported: Boolean = property?.init == true
  /**
   * This field and the two below default to 0 when the property is null, and in this class they
   * are read only by the init log.
   */
  private val seatCount: Int = property?.seatCount ?: 0
  private val seatRequestApprovalMode: Int = property?.applyMode ?: 0
  private val seatInvitationConfirmMode: Int = property?.inviteMode ?: 0

  /**
   * Holds the timestamp of the last seat list snapshot sent to listeners. Because it starts at 0,
   * the first snapshot with a positive timestamp passes.
   */
  private var seatListChangeTimestamp = 0L
  private val listeners = ListenerRegistry<NESeatEventListener>()

  init {
    RoomLog.api(
      TAG,
      "init: supported=${isSupported()}, count=$seatCount, " +
        "requestApprovalMode=$seatRequestApprovalMode, " +
        "invitationConfirmMode=$seatInvitationConfirmMode",
    )

    // Collection runs in lifecycleScope, so it lasts as long as that scope and not as long as this
    // object. Events are handled one at a time, in the order the flow emits them.
    if (isSupported()) {
      lifecycleScope.launch { roomEventsFlow.collect(::handleSeatEvents) }
    }
  }

  /**
   * Used only to build log text; a command outside the ten seat actions is logged as "UNKNOWN".
   */
  private fun eventCmd2EventName(cmd: Int): String {
    return when (cmd) {
      RoomEventDeserializer.SEAT_REQUEST_SUBMITTED -> "SEAT_REQUEST_SUBMITTED"
      RoomEventDeserializer.SEAT_LEAVE -> "SEAT_LEAVE"
      RoomEventDeserializer.SEAT_REQUEST_CANCELLED -> "SEAT_REQUEST_CANCELLED"
      RoomEventDeserializer.SEAT_KICKED -> "SEAT_KICKED"
      RoomEventDeserializer.SEAT_REQUEST_APPROVED -> "SEAT_REQUEST_APPROVED"
      RoomEventDeserializer.SEAT_REQUEST_REJECTED -> "SEAT_REQUEST_REJECTED"
      RoomEventDeserializer.SEAT_INVITATION_RECEIVED -> "SEAT_INVITATION_RECEIVED"
      RoomEventDeserializer.SEAT_INVITATION_CANCELLED -> "SEAT_INVITATION_CANCELLED"
      RoomEventDeserializer.SEAT_INVITATION_REJECTED -> "SEAT_INVITATION_REJECTED"
      RoomEventDeserializer.SEAT_INVITATION_ACCEPTED -> "SEAT_INVITATION_ACCEPTED"
      else -> "UNKNOWN"
    }
  }

  /**
   * Reads the seat index, the affected user, the operator and the auto-agree flag, then calls the
   * matching listener method. The `when` has no else branch, so an unlisted command is logged but
   * no listener is told.
   */
  private fun handleSeatActionEvent(actionEvent: SeatActionEvent) {
    val index = actionEvent.data.seatUser.seatIndex
    val user = actionEvent.data.seatUser.userUuid
    val operator = actionEvent.data.operatorUser.userUuid
    // A missing autoAgree counts as false, so listeners always get a non-null Boolean.
    val isAutoAgree = actionEvent.data.autoAgree ?: false
    RoomLog.api(
      TAG,
      "handle seat action event: ${eventCmd2EventName(actionEvent.cmd)}" +
        "[index=$index, user=$user, operator=$operator, isAuto=$isAutoAgree]",
    )
    // Each branch passes only the arguments its listener method takes. For example, kicks and
    // rejections of requests carry the operator, while a leave carries only the index and the
    // user.
    when (actionEvent.cmd) {
      RoomEventDeserializer.SEAT_REQUEST_SUBMITTED ->
        listeners.notifyListeners { seatRequestSubmittedAction(index, user) }
      RoomEventDeserializer.SEAT_LEAVE ->
        listeners.notifyListeners { seatLeaveAction(index, user) }
      RoomEventDeserializer.SEAT_REQUEST_CANCELLED ->
        listeners.notifyListeners { seatRequestCancelledAction(index, user) }
      RoomEventDeserializer.SEAT_KICKED ->
        listeners.notifyListeners { seatKickedAction(index, user, operator) }
      RoomEventDeserializer.SEAT_REQUEST_APPROVED ->
        listeners.notifyListeners { seatRequestApprovedAction(index, user, operator, isAutoAgree) }
      RoomEventDeserializer.SEAT_REQUEST_REJECTED ->
        listeners.notifyListeners { seatRequestRejectedAction(index, user, operator) }
      RoomEventDeserializer.SEAT_INVITATION_RECEIVED ->
        listeners.notifyListeners { seatInvitationReceivedAction(index, user, operator) }
      RoomEventDeserializer.SEAT_INVITATION_CANCELLED ->
        listeners.notifyListeners { seatInvitationCancelledAction(index, user, operator) }
      RoomEventDeserializer.SEAT_INVITATION_REJECTED ->
        listeners.notifyListeners { seatInvitationRejectedAction(index, user) }
      RoomEventDeserializer.SEAT_INVITATION_ACCEPTED ->
        listeners.notifyListeners { seatInvitationAcceptedAction(index, user, isAutoAgree) }
    }
  }

  /**
   * Handles three event types, each checked against roomUuid. A seat action is matched through its
   * seatUser's uuid, while manager and seat list changes are matched through the data's uuid. Any
   * other event, or one for another room, is ignored.
   */
  private fun handleSeatEvents(event: RoomEvent) {
    if (event is SeatActionEvent && event.data.seatUser.uuid == roomUuid) {
      handleSeatActionEvent(event)
    } else if (event is SeatManagerChangeEvent && event.data.uuid == roomUuid) {
      // The event names a single user, so listeners receive a one-element list.
      val managers = listOf(event.data.userUuid)
      val isAdd = event.isAdd
      listeners.notifyListeners { seatManagerChangedAction(isAdd, managers) }
    } else if (event is SeatItemChangeEvent &&
      event.data.uuid == roomUuid &&
      event.timestamp > seatListChangeTimestamp
    ) {
      // Only newer seat list snapshots are delivered to listeners
      seatListChangeTimestamp = event.timestamp
      // Each raw seat item is copied field by field into the public NESeatItem, and a null
      // onSeatType becomes -1.
      val seatList = event.data.seatList.map { seatItem ->
        NESeatItem(
          seatItem.seatIndex,
          seatItem.status,
          seatItem.userUuid,
          seatItem.userName,
          seatItem.icon,
          seatItem.onSeatType ?: -1,
          seatItem.updated,
        )
      }
      // The timestamp is stored before listeners run, so a snapshot handled afterwards is compared
      // against this one.
      listeners.notifyListeners { seatListChangedAction(seatList) }
    }
  }

  override fun isSupported(): Boolean = supported

  /**
   * Listeners added after a seat event has been handled are not sent that event again.
   */
  override fun addSeatListener(listener: NESeatEventListener) {
    listeners.addListener(listener)
  }

  override fun removeSeatListener(listener: NESeatEventListener) {
    listeners.removeListener(listener)
  }

  override fun getSeatInfo(callback: NECallback<NESeatInfo>) {
    RoomLog.api(TAG, "getSeatInfo")
    // The repository result is converted to the public NESeatInfo with seatInfoMapper before it
    // reaches the callback.
    launch(callback) { repository.getSeatInfo(roomUuid).map(seatInfoMapper) }
  }

  override fun openSeats(seatIndices: List<Int>, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "openSeat: seatIndices=$seatIndices")
    launch(callback) { repository.openSeat(roomUuid, seatIndices) }
  }

  override fun closeSeats(seatIndices: List<Int>, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "closeSeat: seatIndices=$seatIndices")
    launch(callback) { repository.closeSeat(roomUuid, seatIndices) }
  }

  override fun submitSeatRequest(callback: NECallback<Unit>) {
    RoomLog.api(TAG, "submitSeatRequest")
    // Without an index the request passes null as the seat index and false for exclusive.
    launch(callback) { repository.submitSeatRequest(roomUuid, null, false) }
  }

  override fun submitSeatRequest(seatIndex: Int, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "submitSeatRequest: seatIndex=$seatIndex")
    launch(callback) { repository.submitSeatRequest(roomUuid, seatIndex, false) }
  }

  override fun submitSeatRequest(seatIndex: Int, exclusive: Boolean, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "submitSeatRequest: seatIndex=$seatIndex, exclusive=$exclusive")
    // This is the only overload that lets the caller set exclusive; the other two always pass
    // false.
    launch(callback) { repository.submitSeatRequest(roomUuid, seatIndex, exclusive) }
  }

  override fun getSeatRequestList(callback: NECallback<List<NESeatRequestItem>>) {
    RoomLog.api(TAG, "getSeatRequestList")
    // Raw request entries are converted to NESeatRequestItem with seatRequestListMapper.
    launch(callback) { repository.getSeatRequestList(roomUuid).map(seatRequestListMapper) }
  }

  override fun cancelSeatRequest(callback: NECallback<Unit>) {
    RoomLog.api(TAG, "cancelSeatRequest")
    launch(callback) { repository.cancelSeatRequest(roomUuid) }
  }

  override fun approveSeatRequest(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "approveSeatRequest: user=$user")
    launch(callback) { repository.approveSeatRequest(roomUuid, user) }
  }

  override fun rejectSeatRequest(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "rejectSeatRequest: user=$user")
    launch(callback) { repository.rejectSeatRequest(roomUuid, user) }
  }

  override fun getSeatInvitationList(callback: NECallback<List<NESeatInvitationItem>>) {
    RoomLog.api(TAG, "getSeatInvitationList")
    // Raw invitation entries are converted to NESeatInvitationItem with seatInvitationListMapper.
    launch(callback) { repository.getSeatInvitationList(roomUuid).map(seatInvitationListMapper) }
  }

  override fun sendSeatInvitation(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "sendSeatInvitation: user=$user")
    // Without an index the invitation passes null as the seat index.
    launch(callback) { repository.sendSeatInvitation(roomUuid, null, user) }
  }

  override fun sendSeatInvitation(seatIndex: Int, user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "sendSeatInvitation: seatIndex=$seatIndex, user=$user")
    launch(callback) { repository.sendSeatInvitation(roomUuid, seatIndex, user) }
  }

  override fun cancelSeatInvitation(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "cancelSeatInvitation: user=$user")
    launch(callback) { repository.cancelSeatInvitation(roomUuid, user) }
  }

  override fun acceptSeatInvitation(callback: NECallback<Unit>) {
    RoomLog.api(TAG, "acceptSeatInvitation")
    launch(callback) { repository.acceptSeatInvitation(roomUuid) }
  }

  override fun rejectSeatInvitation(callback: NECallback<Unit>) {
    RoomLog.api(TAG, "rejectSeatInvitation")
    launch(callback) { repository.rejectSeatInvitation(roomUuid) }
  }

  override fun kickSeat(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "kickSeat: user=$user")
    // kickSeat always passes null as the seat index, so the user alone identifies the seat.
    launch(callback) { repository.kickSeat(roomUuid, null, user) }
  }

  override fun leaveSeat(callback: NECallback<Unit>) {
    RoomLog.api(TAG, "leaveSeat")
    launch(callback) { repository.leaveSeat(roomUuid) }
  }

  override fun addManager(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "addManager: user=$user")
    launch(callback) { repository.addManager(roomUuid, user) }
  }

  override fun removeManager(user: String, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "removeManager: user=$user")
    launch(callback) { repository.removeManager(roomUuid, user) }
  }

  override fun changeSeatIndex(seatIndex: Int, callback: NECallback<Unit>) {
    RoomLog.api(TAG, "changeSeatIndex: seatIndex=$seatIndex")
    // The seat index is sent as given, and this class does not check it against seatCount.
    launch(callback) { repository.changeSeatIndex(roomUuid, seatIndex) }
  }

  /**
   * Every launch call in this class goes through CoroutineRunner, and this hook throws there when
   * seats are unsupported.
   */
  override fun beforeLaunchAction() {
    ensureSupportedOrThrow()
  }

  /**
   * Only the listener registry is cleared. The event collection in lifecycleScope keeps running,
   * so later events reach no listener and seatListChangeTimestamp can still advance.
   */
  override fun destroy() {
    RoomLog.api(TAG, "destroy")
    listeners.clear()
  }
}
