/*
 * Declares a room's seat calls in two layers: SeatRepository, with one method per seat action, and
 * SeatApi, the Retrofit interface. SeatApi has fewer endpoints than the repository has actions.
 * Opening and closing go to seats/state, manager changes to seats/managers, the caller's own
 * actions to user-action and the host's to host-action, each told apart by a code in the request
 * body. The remote getter resolves SeatApi through RepositoryCenter on each access, so it follows
 * the configured server URL.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.model.AppointSeatManagerRequest
import com.netease.yunxin.kit.roomkit.impl.model.ChangeSeatStateRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateSeatRequest
import com.netease.yunxin.kit.roomkit.impl.model.ExecuteHostSeatActionRequest
import com.netease.yunxin.kit.roomkit.impl.model.ExecuteUserSeatActionRequest
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.SeatInfo
import com.netease.yunxin.kit.roomkit.impl.model.SeatInvitationItem
import com.netease.yunxin.kit.roomkit.impl.model.SeatRequestItem
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** A room's seats on the server: the user's and the host's seat actions. */
interface SeatRepository : RetrofitRepository<SeatApi> {
    override val remote: SeatApi
        get() = RepositoryCenter.remote(authorizationProvider, SeatApi::class.java)

    /**
     * Sends seatCount in a CreateSeatRequest through a PUT on the seats path, and destroySeats
     * DELETEs the same path.
     */
    suspend fun createSeats(roomUuid: String, seatCount: Int): NEResult<Unit>

    suspend fun destroySeats(roomUuid: String): NEResult<Unit>

    /**
     * Reads the seats with a GET on that same path, while the request and invitation lists have
     * their own sub-paths.
     */
    suspend fun getSeatInfo(roomUuid: String): NEResult<SeatInfo>

    suspend fun getSeatRequestList(roomUuid: String): NEResult<List<SeatRequestItem>>

    suspend fun getSeatInvitationList(roomUuid: String): NEResult<List<SeatInvitationItem>>

    /**
     * Takes a list so several seats open in one request, and closeSeat has the same shape.
     */
    suspend fun openSeat(roomUuid: String, seatIndices: List<Int>): NEResult<Unit>

    suspend fun closeSeat(roomUuid: String, seatIndices: List<Int>): NEResult<Unit>

    /**
     * user is the target's uuid, and adding and removing share one managers endpoint.
     */
    suspend fun addManager(roomUuid: String, user: String): NEResult<Unit>

    suspend fun removeManager(roomUuid: String, user: String): NEResult<Unit>

    /**
     * seatIndex may be null here and in the host's invite and kick. changeSeatIndex needs an index
     * because it becomes a path segment.
     */
    suspend fun submitSeatRequest(roomUuid: String, seatIndex: Int?, exclusive: Boolean): NEResult<Unit>

    /**
     * These act on the caller's own request, seat or invitation, so they name no user.
     */
    suspend fun cancelSeatRequest(roomUuid: String): NEResult<Unit>

    suspend fun leaveSeat(roomUuid: String): NEResult<Unit>

    suspend fun acceptSeatInvitation(roomUuid: String): NEResult<Unit>

    suspend fun rejectSeatInvitation(roomUuid: String): NEResult<Unit>

    /**
     * The host's actions name the target user, and sendSeatInvitation and kickSeat also take an
     * optional seat.
     */
    suspend fun sendSeatInvitation(roomUuid: String, seatIndex: Int?, user: String): NEResult<Unit>

    suspend fun cancelSeatInvitation(roomUuid: String, user: String): NEResult<Unit>

    suspend fun approveSeatRequest(roomUuid: String, user: String): NEResult<Unit>

    suspend fun rejectSeatRequest(roomUuid: String, user: String): NEResult<Unit>

    suspend fun kickSeat(roomUuid: String, seatIndex: Int?, user: String): NEResult<Unit>

    suspend fun changeSeatIndex(roomUuid: String, seatIndex: Int): NEResult<Unit>
}

/** The server's seat API. */
interface SeatApi {
    /**
     * AppKey and the authorization map are sent as headers on every seat call.
     */
    @PUT("rooms/{roomUuid}/seats")
    suspend fun createSeats(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: CreateSeatRequest
    ): NEResult<Unit>

    @DELETE("rooms/{roomUuid}/seats")
    suspend fun destroySeats(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<Unit>

    /**
     * Uses the same path as createSeats and destroySeats, read with GET.
     */
    @GET("rooms/{roomUuid}/seats")
    suspend fun getSeatInfo(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<SeatInfo>

    /**
     * Lists pending requests, and getSeatInvitationList reads invitations from the sibling path.
     */
    @GET("rooms/{roomUuid}/seats/requests")
    suspend fun getSeatRequestList(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<List<SeatRequestItem>>

    @GET("rooms/{roomUuid}/seats/invitations")
    suspend fun getSeatInvitationList(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<List<SeatInvitationItem>>

    /** Opens (state 1) or closes (state -1) the seats. */
    @POST("rooms/{roomUuid}/seats/state")
    suspend fun changeSeatsState(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: ChangeSeatStateRequest
    ): NEResult<Unit>

    /** Adds (action 1) or removes (action -1) a seat manager. */
    @POST("rooms/{roomUuid}/seats/managers")
    suspend fun appointManager(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: AppointSeatManagerRequest
    ): NEResult<Unit>

    /** The caller's own seat action: 1 submit, 2 cancel, 3 reject, 4 accept, 5 leave. */
    @POST("rooms/{roomUuid}/seats/user-action")
    suspend fun executeUserAction(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: ExecuteUserSeatActionRequest
    ): NEResult<Unit>

    /** A host's action on a user: 1 approve, 2 invite, 3 cancel invite, 4 reject, 5 kick. */
    @POST("rooms/{roomUuid}/seats/host-action")
    suspend fun executeHostAction(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: ExecuteHostSeatActionRequest
    ): NEResult<Unit>

    /** Moves the caller to the seat [seatIndex]. */
    @POST("rooms/{roomUuid}/seats/{seatIndex}/move")
    suspend fun changeSeatIndex(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("seatIndex") seatIndex: Int
    ): NEResult<Unit>
}
