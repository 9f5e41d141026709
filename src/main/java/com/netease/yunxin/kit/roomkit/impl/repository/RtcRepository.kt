/*
 * Gets and releases the member's place in a room's RTC channel. RtcRepositoryImpl calls the
 * Retrofit RtcApi resolved through RepositoryCenter, passing the app key and authorization taken
 * from the provider it delegates to. It returns the server's NEResult unchanged: join yields the
 * token as a string and leave returns no data.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.http.Header
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.Path

/** The member's place in the room's RTC channel on the server. */
interface RtcRepository : RetrofitRepository<RtcApi> {
    override val remote: RtcApi
        get() = RepositoryCenter.remote(authorizationProvider, RtcApi::class.java)

    /** Gives the RTC token to join the room's channel with. */
    suspend fun joinRtcChannel(roomUuid: String): NEResult<String>

    suspend fun leaveRtcChannel(roomUuid: String): NEResult<Unit>
}

/** The server's RTC API. */
interface RtcApi {
    @POST("rooms/{roomUuid}/rtc/join")
    suspend fun joinRtcChannel(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<String>

    @POST("rooms/{roomUuid}/rtc/leave")
    suspend fun leaveRtcChannel(
        @Header("AppKey") appKey: String,
        @HeaderMap authorization: Map<String, String>,
        @Path("roomUuid") roomUuid: String
    ): NEResult<Unit>
}

/**
 * Delegating AuthorizationProvider to the same provider makes appKey and authorization readable
 * here unqualified, and each call reads them again.
 */
internal class RtcRepositoryImpl(override val authorizationProvider: AuthorizationProvider) :
    RtcRepository, AuthorizationProvider by authorizationProvider {

    /**
     * The request runs on Dispatchers.IO, and its result or exception reaches the caller's
     * coroutine unchanged.
     */
    override suspend fun joinRtcChannel(roomUuid: String): NEResult<String> =
        withContext(Dispatchers.IO) {
            remote.joinRtcChannel(appKey, authorization, roomUuid)
        }

    override suspend fun leaveRtcChannel(roomUuid: String): NEResult<Unit> =
        withContext(Dispatchers.IO) {
            remote.leaveRtcChannel(appKey, authorization, roomUuid)
        }
}
