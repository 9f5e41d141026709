/*
 * Declares the events one joined room pushes to its listeners: room-wide state (end, connection,
 * properties, lock, live, remaining time), member changes (joins, leaves, names, roles,
 * properties, streams) and reports from the RTC engine and audio playback. The example overrides
 * only onRoomPropertiesChanged and waits for it after updateRoomProperty.
 */
package com.netease.yunxin.kit.roomkit.api

import com.netease.yunxin.kit.roomkit.api.model.NEAudioOutputDevice
import com.netease.yunxin.kit.roomkit.api.model.NEMemberVolumeInfo
import com.netease.yunxin.kit.roomkit.api.model.NERoomConnectType

/**
 * Events of one room, added with NERoomContext.addRoomListener. Every member has an empty default
 * body, so a listener overrides only what it needs.
 */
interface NERoomListener {
    /** The room ended for the local user; no event follows. */
    fun onRoomEnded(reason: NERoomEndReason) {}

    /**
     * Disconnect or Reconnect, for IM and RTC together.
     */
    fun onRoomConnectStateChanged(type: NERoomConnectType) {}

    /**
     * The example receives this after its updateRoomProperty call changes "topic".
     */
    fun onRoomPropertiesChanged(properties: Map<String, String>) {}

    /**
     * Counterpart of onRoomPropertiesChanged for deleted keys.
     */
    fun onRoomPropertiesDeleted(properties: Map<String, String>) {}

    /**
     * Same state as NERoomContext.isRoomLocked.
     */
    fun onRoomLockStateChanged(isLocked: Boolean) {}

    /**
     * state is IDLE, STARTED or ENDED.
     */
    fun onRoomLiveStateChanged(state: NERoomLiveState) {}

    /**
     * Same unit as NERoomContext.remainingSeconds, where -1 means unlimited.
     */
    fun onRoomRemainingSecondsRenewed(remainingSeconds: Long) {}

    fun onMemberJoinRoom(members: List<NERoomMember>) {}

    fun onMembersLeft(members: List<NERoomMember>) {}

    fun onMemberChatroomChanged(member: NERoomMember) {}

    fun onMemberJoinChatroom(members: List<NERoomMember>) {}

    fun onMemberLeaveChatroom(members: List<NERoomMember>) {}

    fun onMemberJoinRtcChannel(members: List<NERoomMember>) {}

    fun onMemberLeaveRtcChannel(members: List<NERoomMember>) {}

    fun onMemberNameChanged(member: NERoomMember, name: String) {}

    fun onMyNameChanged(name: String) {}

    /**
     * Both roles are passed, so a listener need not remember the member's previous role.
     */
    fun onMemberRoleChanged(member: NERoomMember, oldRole: NERoomRole, newRole: NERoomRole) {}

    fun onMemberPropertiesChanged(member: NERoomMember, properties: Map<String, String>) {}

    fun onMemberPropertiesDeleted(member: NERoomMember, properties: Map<String, String>) {}

    /** In the three stream events, [operator] is the member who changed the state, when known. */
    fun onMemberAudioMuteChanged(member: NERoomMember, mute: Boolean, operator: NERoomMember?) {}

    fun onMemberVideoMuteChanged(member: NERoomMember, mute: Boolean, operator: NERoomMember?) {}

    fun onMemberScreenShareStateChanged(member: NERoomMember, isSharing: Boolean, operator: NERoomMember?) {}

    fun onRtcChannelError(code: Int) {}

    fun onRtcAudioOutputDeviceChanged(device: NEAudioOutputDevice) {}

    /**
     * vadFlag is voice activity on the local audio; see enableAudioVolumeIndication with
     * enableVad.
     */
    fun onRtcLocalAudioVolumeIndication(volume: Int, vadFlag: Boolean) {}

    /**
     * Per-member volumes, plus the total of all remote audio.
     */
    fun onRtcRemoteAudioVolumeIndication(volumes: List<NEMemberVolumeInfo>, totalVolume: Int) {}

    /**
     * userUuid is the member whose stream carried seiMsg.
     */
    fun onRtcRecvSEIMsg(userUuid: String, seiMsg: String) {}

    fun onRtcVirtualBackgroundSourceEnabled(enabled: Boolean, reason: Int) {}

    fun onAudioMixingStateChanged(reason: Int) {}

    fun onAudioEffectFinished(effectId: Int) {}

    fun onAudioEffectTimestampUpdate(effectId: Long, timestampMs: Long) {}
}
