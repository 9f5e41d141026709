package com.netease.yunxin.kit.roomkit.api

import com.netease.yunxin.kit.roomkit.api.service.NESeatController

/**
 * A joined room: its state, members, controllers and the calls that change it. Each callback gets
 * the server's code, 0 on success.
 */
interface NERoomContext {
    val roomUuid: String
    val roomName: String
    val sipCid: String?
    val password: String

    /** Seconds left before the room ends, -1 when unlimited. */
    val remainingSeconds: Long
    val rtcStartTime: Long
    val localMember: NERoomMember
    val remoteMembers: List<NERoomMember>
    val roomProperties: Map<String, String>
    val isRoomLocked: Boolean

    val chatController: NERoomChatController
    val whiteboardController: NERoomWhiteboardController
    val rtcController: NERoomRtcController
    val liveController: NERoomLiveController
    val seatController: NESeatController

    fun getMember(uuid: String): NERoomMember?

    fun addRoomListener(listener: NERoomListener)

    fun removeRoomListener(listener: NERoomListener)

    fun addRtcStatsListener(listener: NERoomRtcStatsListener)

    fun removeRtcStatsListener(listener: NERoomRtcStatsListener)

    fun changeMemberRole(userUuid: String, role: String, callback: NECallback<Unit>)

    fun changeMyName(name: String, callback: NECallback<Unit>)

    fun handOverMyRole(userUuid: String, callback: NECallback<Unit>)

    fun kickMemberOut(userUuid: String, callback: NECallback<Unit>)

    fun leaveRoom(callback: NECallback<Unit>)

    /** With [isForce], the room closes locally before the server answers. */
    fun endRoom(isForce: Boolean, callback: NECallback<Unit>)

    fun lockRoom(callback: NECallback<Unit>)

    fun unlockRoom(callback: NECallback<Unit>)

    fun updateRoomProperty(key: String, value: String, associatedUserUuid: String?, callback: NECallback<Unit>)

    fun deleteRoomProperty(key: String, callback: NECallback<Unit>)

    fun updateMemberProperty(userUuid: String, key: String, value: String, callback: NECallback<Unit>)

    fun deleteMemberProperty(userUuid: String, key: String, callback: NECallback<Unit>)
}
