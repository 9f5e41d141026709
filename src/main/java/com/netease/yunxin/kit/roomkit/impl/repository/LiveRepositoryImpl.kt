/*
 * Starts, updates and stops a room's live stream through the remote API, sending the app key and
 * authorization with each call and returning the server's NEResult as is.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveRequest
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LiveRepositoryImpl(override val authorizationProvider: AuthorizationProvider) : LiveRepository,
    AuthorizationProvider by authorizationProvider {

    override suspend fun startLive(
        roomUuid: String,
        request: RoomLiveRequest,
    ): NEResult<RoomLiveInfo> =  withContext(Dispatchers.IO){
        remote.startLive(appKey, authorization, roomUuid, request)
    }

    /**
     * Stopping needs only the room id, and its result carries no payload.
     */
    override suspend fun stopLive(roomUuid: String): NEResult<Unit> =  withContext(Dispatchers.IO) {
        remote.stopLive(appKey, authorization, roomUuid)
    }

    override suspend fun updateLive(
        roomUuid: String,
        request: RoomLiveRequest,
    ): NEResult<RoomLiveInfo> =  withContext(Dispatchers.IO) {
        remote.updateLive(appKey, authorization, roomUuid, request)
    }
}
