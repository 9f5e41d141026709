/*
 * Declares the server calls for a room's live stream in two layers: LiveRepository, which takes
 * plain room arguments, and LiveApi, the Retrofit interface that also carries the app key header
 * and the authorization header map. Start, stop and update share the one rooms/{roomUuid}/live
 * path and differ only in HTTP verb. Start and update send a RoomLiveRequest and get the resulting
 * live info back, while stop returns no data.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveRequest
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

/** A room's live stream on the server. */
interface LiveRepository : RetrofitRepository<LiveApi> {
    /**
     * Looked up on each access, so a change of the SDK's server URL reaches the next call.
     */
    override val remote: LiveApi
        get() = RepositoryCenter.remote(authorizationProvider, LiveApi::class.java)

    suspend fun startLive(roomUuid: String, request: RoomLiveRequest): NEResult<RoomLiveInfo>

    suspend fun stopLive(roomUuid: String): NEResult<Unit>

    suspend fun updateLive(roomUuid: String, request: RoomLiveRequest): NEResult<RoomLiveInfo>
}

/** The server's live API. */
interface LiveApi {
    @POST("rooms/{roomUuid}/live")
    suspend fun startLive(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: RoomLiveRequest
    ): NEResult<RoomLiveInfo>

    @DELETE("rooms/{roomUuid}/live")
    suspend fun stopLive(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<Unit>

    @PUT("rooms/{roomUuid}/live")
    suspend fun updateLive(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String,
        @Body request: RoomLiveRequest
    ): NEResult<RoomLiveInfo>
}
