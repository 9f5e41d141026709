/*
 * Defines the room-level server calls in two layers: RoomRepository, which callers use with plain
 * arguments, and RoomApi, the Retrofit interface whose methods also take the app key and the
 * authorization header map for each request. The repository's remote getter looks up RoomApi
 * through RepositoryCenter on each access, so it follows the current server URL. Most operations
 * come in pairs on a shared path, with PUT or POST to set and DELETE to remove. Results arrive
 * wrapped in NEResult, and Unit results carry only the outcome.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.impl.model.ChangeMemberInfoRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateRoomRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomRequest
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResultV2
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomEventsOrSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomTemplateResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/** Rooms, their members, streams and properties on the server. */
interface RoomRepository : RetrofitRepository<RoomApi> {
    /**
     * Resolved per access from RepositoryCenter, which builds a new Retrofit client when the
     * configured server URL changes.
     */
    override val remote: RoomApi
        get() = RepositoryCenter.remote(authorizationProvider, RoomApi::class.java)

    /**
     * The matching RoomApi call is a PUT to the room's own path, so the room uuid is named by the
     * client in the URL.
     */
    suspend fun createRoom(
        params: NECreateRoomParams,
        options: NECreateRoomOptions
    ): NEResult<CreateRoomResult>

    /**
     * A DELETE on the same rooms/{roomUuid} path that createRoom PUTs to.
     */
    suspend fun endRoom(roomUuid: String): NEResult<Unit>

    /**
     * joinRoom, joinRoomV2 and joinRoomAsObserver all send a JoinRoomRequest. They differ in
     * endpoint (join, join/v2 and observe) and in result type.
     */
    suspend fun joinRoom(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResult>

    /** Joins and also gets the room's members and event sequence. */
    suspend fun joinRoomV2(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResultV2>

    suspend fun joinRoomAsObserver(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResult>

    /** Hands the caller's role over to [userUuid]. */
    suspend fun handOverMyRole(roomUuid: String, userUuid: String): NEResult<Unit>

    /** Changes the member's name and/or role; a null one is left unchanged. */
    suspend fun changeMemberInfo(
        roomUuid: String,
        userUuid: String,
        userName: String? = null,
        role: String? = null
    ): NEResult<Unit>

    /**
     * A DELETE on the member path that changeMemberInfo POSTs to.
     */
    suspend fun deleteMember(roomUuid: String, userUuid: String): NEResult<Unit>

    /**
     * propertyValue becomes the JSON body as it is, and deleteMemberProperty removes the same key.
     */
    suspend fun updateMemberProperty(
        roomUuid: String,
        userUuid: String,
        key: String,
        propertyValue: Map<String, Any>
    ): NEResult<Unit>

    suspend fun deleteMemberProperty(roomUuid: String, userUuid: String, key: String): NEResult<Unit>

    /**
     * The full room state, which needs no sequence, unlike fetchRoomSnapshotIncremental.
     */
    suspend fun fetchRoomSnapshot(roomUuid: String): NEResult<RoomSnapshotResult>

    /** The events after [nextSequence], or a snapshot when the server has no such events. */
    suspend fun fetchRoomSnapshotIncremental(
        roomUuid: String,
        nextSequence: Int,
        trigger: Int
    ): NEResult<RoomEventsOrSnapshotResult>

    /** [sequence], when given, is the member's stream sequence the change is based on. */
    suspend fun updateMemberStream(
        roomUuid: String,
        userUuid: String,
        streamType: String,
        value: Map<String, Any>,
        sequence: Int? = null
    ): NEResult<Unit>

    /**
     * Uses the same stream path as updateMemberStream, and a null sequence sends no sequence
     * header.
     */
    suspend fun deleteMemberStream(
        roomUuid: String,
        userUuid: String,
        streamType: String,
        sequence: Int? = null
    ): NEResult<Unit>

    /** [associatedUserUuid], when given, ties the property to that member. */
    suspend fun updateRoomProperty(
        roomUuid: String,
        key: String,
        propertyValue: Map<String, Any>,
        associatedUserUuid: String? = null
    ): NEResult<Unit>

    /**
     * Deletes a key set by updateRoomProperty, but unlike the update it takes no associated user.
     */
    suspend fun deleteRoomProperty(roomUuid: String, key: String): NEResult<Unit>

    /**
     * roomId fills the roomUuid path segment of the template endpoint.
     */
    suspend fun fetchRoomTemplate(roomId: String): NEResult<RoomTemplateResult>
}

/** The server's room API. Null query values are left out of the request. */
@JvmSuppressWildcards
interface RoomApi {
    /**
     * Retrofit places each argument by its annotation. AppKey and sequence go as headers, the
     * map's entries as extra headers, path values into the URL, and the body through the Gson
     * converter.
     */
    @PUT("rooms/{roomUuid}")
    suspend fun createRoom(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: CreateRoomRequest
    ): NEResult<CreateRoomResult>

    @DELETE("rooms/{roomUuid}")
    suspend fun endRoom(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<Unit>

    @POST("rooms/{roomUuid}/join")
    suspend fun joinRoom(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: JoinRoomRequest
    ): NEResult<JoinRoomResult>

    /**
     * Sends the same body as join, and differs only in path and in the richer result.
     */
    @POST("rooms/{roomUuid}/join/v2")
    suspend fun joinRoomV2(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: JoinRoomRequest
    ): NEResult<JoinRoomResultV2>

    @POST("rooms/{roomUuid}/observe")
    suspend fun joinRoomAsObserver(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: JoinRoomRequest
    ): NEResult<JoinRoomResult>

    /**
     * The userUuid in the path is the member taking over the role, not the caller.
     */
    @POST("rooms/{roomUuid}/members/{userUuid}/handover")
    suspend fun handOverMyRole(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String
    ): NEResult<Unit>

    /**
     * A POST on the member path changes the member, while a DELETE on the same path removes it.
     */
    @POST("rooms/{roomUuid}/members/{userUuid}")
    suspend fun changeMemberInfo(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Body request: ChangeMemberInfoRequest
    ): NEResult<Unit>

    @DELETE("rooms/{roomUuid}/members/{userUuid}")
    suspend fun deleteMember(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String
    ): NEResult<Unit>

    @PUT("rooms/{roomUuid}/members/{userUuid}/properties/{key}")
    suspend fun updateMemberProperty(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("key") key: String,
        @Body value: Map<String, Any>
    ): NEResult<Unit>

    @DELETE("rooms/{roomUuid}/members/{userUuid}/properties/{key}")
    suspend fun deleteMemberProperty(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("key") key: String
    ): NEResult<Unit>

    @GET("rooms/{roomUuid}/snapshot")
    suspend fun fetchRoomSnapshot(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<RoomSnapshotResult>

    /**
     * The argument order differs from the other calls but does not change the request, because
     * Retrofit places each argument by its annotation. Both query values are always sent, since
     * neither is nullable.
     */
    @GET("rooms/{roomUuid}/events")
    suspend fun fetchRoomSnapshotIncremental(
        @Header("AppKey") appKey: String,
        @Path("roomUuid") roomUuid: String,
        @Query("nextSequence") nextSequence: Int,
        @Query("trigger") trigger: Int,
        @HeaderMap authorization: Map<String, String>
    ): NEResult<RoomEventsOrSnapshotResult>

    /**
     * sequence goes as a header, not in the body, and Retrofit skips a null header, so the server
     * then gets none.
     */
    @PUT("rooms/{roomUuid}/members/{userUuid}/streams/{streamType}")
    suspend fun updateMemberStream(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Header("sequence") sequence: Int?,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("streamType") streamType: String,
        @Body value: Map<String, Any>
    ): NEResult<Unit>

    @DELETE("rooms/{roomUuid}/members/{userUuid}/streams/{streamType}")
    suspend fun deleteMemberStream(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Header("sequence") sequence: Int?,
        @Path("roomUuid") roomUuid: String,
        @Path("userUuid") userUuid: String,
        @Path("streamType") streamType: String
    ): NEResult<Unit>

    /**
     * Room properties carry no user in the path, so the associated user travels as a query
     * parameter instead.
     */
    @PUT("rooms/{roomUuid}/properties/{key}")
    suspend fun updateRoomProperty(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("key") key: String,
        @Body value: Map<String, Any>,
        @Query("associatedUserUuid") associatedUserUuid: String?
    ): NEResult<Unit>

    @DELETE("rooms/{roomUuid}/properties/{key}")
    suspend fun deleteRoomProperty(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Path("key") key: String
    ): NEResult<Unit>

    @GET("rooms/{roomUuid}/template")
    suspend fun fetchRoomTemplate(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<RoomTemplateResult>
}
