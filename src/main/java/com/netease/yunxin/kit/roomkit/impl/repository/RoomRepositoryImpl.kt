/*
 * Turns room-service calls into remote requests. Each suspend method switches to Dispatchers.IO,
 * builds a request body from the caller's arguments where one is needed, and forwards it to remote
 * together with appKey and authorization. The NEResult that remote returns is handed back without
 * inspection. Room creation and the three join variants shape properties the same way: each
 * initial property becomes a map with a single "value" entry. Creation also adds seat and profile
 * entries. The class holds no state beyond the injected provider.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NECreateRoomParams
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomOptions
import com.netease.yunxin.kit.roomkit.api.service.NEJoinRoomParams
import com.netease.yunxin.kit.roomkit.impl.AuthorizationProvider
import com.netease.yunxin.kit.roomkit.impl.model.ChangeMemberInfoRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateRoomRequest
import com.netease.yunxin.kit.roomkit.impl.model.CreateRoomRequestConfig
import com.netease.yunxin.kit.roomkit.impl.model.CreateRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomRequest
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResult
import com.netease.yunxin.kit.roomkit.impl.model.JoinRoomResultV2
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomEventsOrSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomResources
import com.netease.yunxin.kit.roomkit.impl.model.RoomSnapshotResult
import com.netease.yunxin.kit.roomkit.impl.model.RoomTemplateResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * AuthorizationProvider is implemented by delegating to the injected provider, which is also
 * exposed as an overriding property. The appKey and authorization values used below are read
 * inside each call rather than stored here.
 */
class RoomRepositoryImpl(override val authorizationProvider: AuthorizationProvider) :
    RoomRepository, AuthorizationProvider by authorizationProvider {

    /**
     * joinRoom, joinRoomV2 and joinRoomAsObserver all use this, so the three send an identical
     * body. Each initial property is wrapped, so "theme" to "dark" becomes "theme" to {"value" to
     * "dark"}. mediaConfig is always sent as an empty map.
     */
    private fun buildJoinRoomRequest(params: NEJoinRoomParams): JoinRoomRequest {
        with(params) {
            return JoinRoomRequest(
                userName = userName,
                avatar = avatar,
                role = role,
                password = password,
                properties = initialProperties.mapValues { mapOf("value" to it.value) },
                mediaConfig = emptyMap()
            )
        }
    }

    override suspend fun createRoom(
        params: NECreateRoomParams,
        options: NECreateRoomOptions
    ): NEResult<CreateRoomResult> = withContext(Dispatchers.IO) {
        // The option flags map one to one onto RoomResources. enableVmr is true only when seat
        // parameters exist with a positive seatCount. A seatCount of 0, or null seatInitParams,
        // both give false.
        val config = with(options) {
            CreateRoomRequestConfig(
                RoomResources(
                    enableRecord = enableRecord,
                    enableLive = enableLive,
                    enableRtc = enableRtc,
                    enableChatRoom = enableChatroom,
                    enableWhiteBoard = enableWhiteboard,
                    enableVmr = params.seatInitParams?.let { it.seatCount > 0 } ?: false
                )
            )
        }


        // Order matters when keys collide. Initial properties are copied first, so a caller
        // property named "roomSeat" or "roomProfile" is overwritten by the entries put after it.
        val properties = buildMap {
            putAll(params.initialProperties.mapValues { mapOf("value" to it.value) })
            params.seatInitParams?.let { seatInitParams ->
                put(
                    "roomSeat",
                    with(seatInitParams) {
                        // Seat settings are stored raw, not wrapped in "value". The approval and
                        // confirmation modes go out under the keys applyMode and inviteMode.
                        mapOf(
                            "seatCount" to seatCount,
                            "applyMode" to seatRequestApprovalMode,
                            "inviteMode" to seatInvitationConfirmMode
                        )
                    }
                )
            }
            // roomProfile is always added, wrapped in "value" the same way as the initial
            // properties.
            put("roomProfile", mapOf("value" to params.roomProfile.value))
        }

        val request = with(params) {
            CreateRoomRequest(
                templateId = templateId,
                roomName = roomName,
                password = password,
                config = config,
                properties = properties
            )
        }

        // roomUuid is passed beside the request body rather than inside it. The resulting NEResult
        // becomes this method's result unchanged.
        remote.createRoom(appKey, authorization, params.roomUuid, request)
    }

    override suspend fun endRoom(roomUuid: String): NEResult<Unit> =
        withContext(Dispatchers.IO) {
            remote.endRoom(appKey, authorization, roomUuid)
        }

    override suspend fun joinRoom(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResult> = withContext(Dispatchers.IO) {
        // This differs from joinRoomV2 only in the remote endpoint and in returning
        // JoinRoomResult.
        remote.joinRoom(
            appKey, authorization, params.roomUuid, buildJoinRoomRequest(params)
        )
    }

    override suspend fun joinRoomV2(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResultV2> = withContext(Dispatchers.IO) {
        remote.joinRoomV2(
            appKey, authorization, params.roomUuid, buildJoinRoomRequest(params)
        )
    }

    override suspend fun joinRoomAsObserver(
        params: NEJoinRoomParams,
        options: NEJoinRoomOptions
    ): NEResult<JoinRoomResult> = withContext(Dispatchers.IO) {
        // The observer join sends the same body as a normal join; only the remote endpoint
        // differs.
        remote.joinRoomAsObserver(
            appKey, authorization, params.roomUuid, buildJoinRoomRequest(params)
        )
    }

    override suspend fun handOverMyRole(
        roomUuid: String,
        userUuid: String
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // The target userUuid goes to remote alongside the room, with no request body.
        remote.handOverMyRole(appKey, authorization, roomUuid, userUuid)
    }

    override suspend fun changeMemberInfo(
        roomUuid: String,
        userUuid: String,
        userName: String?,
        role: String?
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // A null userName or role is placed into ChangeMemberInfoRequest as given, so either field
        // may be left out of the change.
        remote.changeMemberInfo(
            appKey, authorization, roomUuid, userUuid,
            ChangeMemberInfoRequest(userName, role)
        )
    }

    override suspend fun deleteMember(
        roomUuid: String,
        userUuid: String
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        remote.deleteMember(appKey, authorization, roomUuid, userUuid)
    }

    override suspend fun updateMemberProperty(
        roomUuid: String,
        userUuid: String,
        key: String,
        propertyValue: Map<String, Any>
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // propertyValue is forwarded unwrapped, so callers supply the complete value map
        // themselves.
        remote.updateMemberProperty(appKey, authorization, roomUuid, userUuid, key, propertyValue)
    }

    override suspend fun deleteMemberProperty(
        roomUuid: String,
        userUuid: String,
        key: String
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        remote.deleteMemberProperty(appKey, authorization, roomUuid, userUuid, key)
    }

    override suspend fun fetchRoomSnapshot(roomUuid: String): NEResult<RoomSnapshotResult> =
        withContext(Dispatchers.IO) {
            remote.fetchRoomSnapshot(appKey, authorization, roomUuid)
        }

    override suspend fun fetchRoomSnapshotIncremental(
        roomUuid: String,
        nextSequence: Int,
        trigger: Int
    ): NEResult<RoomEventsOrSnapshotResult> =
        withContext(Dispatchers.IO) {
            // The argument order differs from the other remote calls here. authorization comes
            // last, after nextSequence and trigger, and a trailing comma follows it.
            remote.fetchRoomSnapshotIncremental(
                appKey,
                roomUuid,
                nextSequence,
                trigger,
                authorization,
            )
        }

    override suspend fun updateMemberStream(
        roomUuid: String,
        userUuid: String,
        streamType: String,
        value: Map<String, Any>,
        sequence: Int?
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // sequence is optional and sits before roomUuid in the remote signature. A null sequence
        // is passed through unchanged.
        remote.updateMemberStream(
            appKey,
            authorization,
            sequence,
            roomUuid,
            userUuid,
            streamType,
            value
        )
    }

    override suspend fun deleteMemberStream(
        roomUuid: String,
        userUuid: String,
        streamType: String,
        sequence: Int?
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // This mirrors updateMemberStream without a value map, with the optional sequence again
        // placed ahead of roomUuid.
        remote.deleteMemberStream(
            appKey,
            authorization,
            sequence,
            roomUuid,
            userUuid,
            streamType
        )
    }

    override suspend fun updateRoomProperty(
        roomUuid: String,
        key: String,
        propertyValue: Map<String, Any>,
        associatedUserUuid: String?
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // associatedUserUuid is passed through unchanged, and propertyValue is sent as given
        // without the "value" wrapping used at creation.
        remote.updateRoomProperty(
            appKey,
            authorization,
            roomUuid,
            key,
            propertyValue,
            associatedUserUuid,
        )
    }

    override suspend fun deleteRoomProperty(
        roomUuid: String,
        key: String
    ): NEResult<Unit> = withContext(Dispatchers.IO) {
        // Only the key identifies the room property to delete; no value or associated user is
        // sent.
        remote.deleteRoomProperty(
            appKey, authorization, roomUuid, key
        )
    }

    override suspend fun fetchRoomTemplate(roomId: String): NEResult<RoomTemplateResult> =
        withContext(Dispatchers.IO) {
            // roomId is passed in the position where the other calls pass a roomUuid.
            remote.fetchRoomTemplate(appKey, authorization, roomId)
        }

}
