/*
 * Turns each seat operation on a room into a suspend call that moves to Dispatchers.IO, forwards
 * to remote with the current appKey and authorization, and hands back the NEResult as it comes.
 * Opening and closing seats, and adding and removing managers, each share one request type and
 * differ only by a 1 or -1 flag. Member actions and host actions each share one endpoint and are
 * told apart only by an integer action code in the request. No state is kept here beyond the
 * provider passed in, so this class imposes no call order.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.AppKeyProvider
import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.UserTokenHeadersProvider
import com.netease.yunxin.kit.roomkit.impl.model.AppointSeatManagerRequest
import com.netease.yunxin.kit.roomkit.impl.model.ChangeSeatStateRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateSeatRequest
import com.netease.yunxin.kit.roomkit.impl.model.ExecuteHostSeatActionRequest
import com.netease.yunxin.kit.roomkit.impl.model.ExecuteUserSeatActionRequest
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.SeatInfo
import com.netease.yunxin.kit.roomkit.impl.model.SeatInvitationItem
import com.netease.yunxin.kit.roomkit.impl.model.SeatRequestItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Implementation of the SeatRepository interface */
class SeatRepositoryImpl(
  override val authorizationProvider: AuthorizationProvider,
) : SeatRepository, AuthorizationProvider by authorizationProvider {

  /**
   * seatCount is wrapped in CreateSeatRequest as given; no range check happens in this class, so
   * zero or negative counts reach remote unchanged.
   */
  override suspend fun createSeats(roomUuid: String, seatCount: Int): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.createSeats(appKey, authorization, roomUuid, CreateSeatRequest(seatCount))
    }

  override suspend fun destroySeats(roomUuid: String): NEResult<Unit> =
    withContext(Dispatchers.IO) { remote.destroySeats(appKey, authorization, roomUuid) }

  override suspend fun getSeatInfo(roomUuid: String): NEResult<SeatInfo> =
    withContext(Dispatchers.IO) { remote.getSeatInfo(appKey, authorization, roomUuid) }

  override suspend fun getSeatRequestList(roomUuid: String): NEResult<List<SeatRequestItem>> =
    withContext(Dispatchers.IO) { remote.getSeatRequestList(appKey, authorization, roomUuid) }

  override suspend fun getSeatInvitationList(
    roomUuid: String
  ): NEResult<List<SeatInvitationItem>> =
    withContext(Dispatchers.IO) { remote.getSeatInvitationList(appKey, authorization, roomUuid) }

  /**
   * All indices in seatIndices travel in one request with flag 1. closeSeat sends the same request
   * with -1, so swapping the flag silently inverts the operation.
   */
  override suspend fun openSeat(roomUuid: String, seatIndices: List<Int>): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.changeSeatsState(
        appKey,
        authorization,
        roomUuid,
        ChangeSeatStateRequest(seatIndices, 1),
      )
    }

  override suspend fun closeSeat(roomUuid: String, seatIndices: List<Int>): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.changeSeatsState(
        appKey,
        authorization,
        roomUuid,
        ChangeSeatStateRequest(seatIndices, -1),
      )
    }

  /**
   * Same pattern as openSeat: 1 here, -1 in removeManager, both through appointManager with a
   * single user.
   */
  override suspend fun addManager(roomUuid: String, user: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.appointManager(appKey, authorization, roomUuid, AppointSeatManagerRequest(user, 1))
    }

  override suspend fun removeManager(roomUuid: String, user: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.appointManager(appKey, authorization, roomUuid, AppointSeatManagerRequest(user, -1))
    }

  /**
   * Member action code 1; seatIndex may be null and is passed through as is, along with exclusive.
   */
  override suspend fun submitSeatRequest(
    roomUuid: String,
    seatIndex: Int?,
    exclusive: Boolean,
  ): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeUserAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteUserSeatActionRequest(1, seatIndex, exclusive),
      )
    }

  /**
   * Member action codes in this class are 1 submit request, 2 cancel request, 3 reject invitation,
   * 4 accept invitation and 5 leave seat. Fields not given take the request's declared defaults.
   */
  override suspend fun cancelSeatRequest(roomUuid: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeUserAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteUserSeatActionRequest(2),
      )
    }

  override suspend fun leaveSeat(roomUuid: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeUserAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteUserSeatActionRequest(5),
      )
    }

  override suspend fun acceptSeatInvitation(roomUuid: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeUserAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteUserSeatActionRequest(4),
      )
    }

  override suspend fun rejectSeatInvitation(roomUuid: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeUserAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteUserSeatActionRequest(3),
      )
    }

  /**
   * Host action code 2. Host codes here are 1 approve, 2 invite, 3 cancel invitation, 4 reject and
   * 5 kick. They overlap numerically with member codes but go to executeHostAction, so a code must
   * stay with its endpoint.
   */
  override suspend fun sendSeatInvitation(
    roomUuid: String,
    seatIndex: Int?,
    user: String,
  ): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeHostAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteHostSeatActionRequest(2, seatIndex, user),
      )
    }

  /**
   * Passes null for the seat index, so the user alone names the invitation to cancel.
   */
  override suspend fun cancelSeatInvitation(roomUuid: String, user: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeHostAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteHostSeatActionRequest(3, null, user),
      )
    }

  override suspend fun approveSeatRequest(roomUuid: String, user: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeHostAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteHostSeatActionRequest(1, null, user),
      )
    }

  override suspend fun rejectSeatRequest(roomUuid: String, user: String): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeHostAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteHostSeatActionRequest(4, null, user),
      )
    }

  /**
   * Code 5 with a nullable seatIndex passed through unchanged, like sendSeatInvitation.
   */
  override suspend fun kickSeat(
    roomUuid: String,
    seatIndex: Int?,
    user: String,
  ): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.executeHostAction(
        appKey,
        authorization,
        roomUuid,
        ExecuteHostSeatActionRequest(5, seatIndex, user),
      )
    }

  /**
   * Unlike the other calls, the index is sent as a bare Int rather than wrapped in a request
   * object.
   */
  override suspend fun changeSeatIndex(roomUuid: String, seatIndex: Int): NEResult<Unit> =
    withContext(Dispatchers.IO) {
      remote.changeSeatIndex(appKey, authorization, roomUuid, seatIndex)
    }
}
