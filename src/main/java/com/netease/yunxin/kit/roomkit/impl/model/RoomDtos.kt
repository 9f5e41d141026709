/*
 * Server answers for create, join, snapshot, incremental fetch, template and seat calls.
 * JoinRoomResult, JoinRoomResultV2 and Snapshot nest a RoomDetail and RoomMember records, which
 * nest their properties and streams. A missing object becomes its default instance, so callers
 * read nested fields without null checks.
 */
package com.netease.yunxin.kit.roomkit.impl.model

import com.google.gson.annotations.SerializedName
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo

// Server DTOs read by Gson. Every parameter has a default, so Gson uses the no-arg constructor and a
// field the server leaves out keeps its default.

class CreateRoomResult(val roomArchiveId: String? = null)

/**
 * A join answer missing its member or room still yields default objects whose fields are empty.
 */
class JoinRoomResult(
    val member: RoomMember = RoomMember(),
    val room: RoomDetail = RoomDetail(),
)

/**
 * Unlike JoinRoomResult, this also lists the room's members; sequence is 0 when the server leaves
 * it out.
 */
class JoinRoomResultV2(
    val room: RoomDetail = RoomDetail(),
    val members: List<RoomMember> = emptyList(),
    val member: RoomMember = RoomMember(),
    val sequence: Int = 0,
)

/**
 * remainingSeconds and eventBuffMillis stay nullable, so an absent value can be told apart from 0.
 * livePassword is the live stream's password, which properties.live does not carry.
 */
class RoomDetail(
    val roomUuid: String = "",
    val roomName: String = "",
    val password: String = "",
    val rtcCid: String? = null,
    val remainingSeconds: Long? = null,
    val eventBuffMillis: Long? = null,
    val livePassword: String? = null,
    val properties: RoomProperties = RoomProperties(),
    val roomArchiveId: String? = null,
    val config: RoomTemplateResult? = null,
)

/** Room properties; user keys and "lock" are in [extraProperties] (RoomPropertiesDeserializer). */
class RoomProperties(
    val chatroom: ChatroomProperty? = null,
    val roomSeat: RoomSeatProperty? = null,
    val live: RoomLiveInfo? = null,
    val rtc: RtcProperty? = null,
    val wbSharingUuid: NERoomPropertyValue? = null,
    val extraProperties: Map<String, NERoomPropertyValue>? = null,
)

class ChatroomProperty(val chatroomId: String? = null)

class RtcProperty(val startTime: Long? = null)

/** Seats are supported only when the server marks them [init]. */
class RoomSeatProperty(
    val init: Boolean? = null,
    val seatCount: Int? = null,
    val applyMode: Int? = null,
    val inviteMode: Int? = null,
)

/**
 * role and clientType stay raw strings here. rtcKey, rtcToken and wbAuth are the credentials that
 * LocalRoomMemberImpl takes for the local member.
 */
class RoomMember(
    val userUuid: String = "",
    val userName: String = "",
    val userIcon: String? = null,
    val role: String = "",
    val streams: MemberStreams = MemberStreams(),
    val properties: MemberProperties = MemberProperties(),
    val rtcUid: String? = null,
    val rtcKey: String? = null,
    val rtcToken: String? = null,
    val wbAuth: Map<String, Any>? = null,
    val clientType: String = "",
)

/** A member's published streams; a stream that is absent or not 1 is off. */
class MemberStreams(
    val audio: StreamState? = null,
    val video: StreamState? = null,
    val subVideo: StreamState? = null,
) {
    val isAudioOn: Boolean get() = audio?.value == 1
    val isVideoOn: Boolean get() = video?.value == 1
    val isSubVideoOn: Boolean get() = subVideo?.value == 1
}

/**
 * value defaults to 0, so a stream object without a value reads as off.
 */
class StreamState(val value: Int = 0)

/** Built by MemberPropertiesDeserializer from the flat server object. */
class MemberProperties(
    val states: MemberStates? = null,
    val extraProperties: Map<String, NERoomPropertyValue>? = null,
)

/**
 * Both flags default to false when the server omits them.
 */
class MemberStates(
    val isInRtcChannel: Boolean = false,
    val isInChatroom: Boolean = false,
)

/**
 * Carries both the userUuid and the rtcUid, the two keys RoomData indexes members by; reason is
 * null when none is given.
 */
class MemberLeaveInfo(
    val userUuid: String = "",
    val rtcUid: String? = null,
    val reason: LeaveReason? = null,
)

/**
 * A data class, so two reasons compare by their fields.
 */
data class LeaveReason(val deviceId: String? = null, val type: String? = null)

/**
 * Pairs the snapshot with its sequence, which is 0 when absent.
 */
class RoomSnapshotResult(
    val sequence: Int = 0,
    val snapshot: Snapshot = Snapshot(),
)

class Snapshot(
    val room: RoomDetail = RoomDetail(),
    val members: List<RoomMember> = emptyList(),
)

/** The incremental fetch answers either a snapshot or the events after the asked sequence. */
class RoomEventsOrSnapshotResult(
    @SerializedName("snapshot") private val snapshotOrNull: RoomSnapshotResult? = null,
    val replayEvents: List<RoomEvent> = emptyList(),
) {
    val hasSnapshot: Boolean get() = snapshotOrNull != null
    /**
     * Throws IllegalStateException when no snapshot came, so check hasSnapshot first.
     */
    val snapshot: RoomSnapshotResult get() = checkNotNull(snapshotOrNull)
    /**
     * True only when at least one event was replayed; an empty or missing list counts as none.
     */
    val hasReplayEvents: Boolean get() = replayEvents.isNotEmpty()
}

/**
 * Missing roles give an empty list, and missing permissions give default objects down to
 * StreamPermission.
 */
class RoomTemplateResult(
    val roles: List<RoomRole> = emptyList(),
    val permissions: RoomPermissions = RoomPermissions(),
)

class RoomPermissions(val member: MemberPermissions = MemberPermissions())

class MemberPermissions(val streams: PermissionStreams = PermissionStreams())

/** Roles allowed to publish each stream; see RtcControllerImpl.onMemberRoleChanged. */
class PermissionStreams(
    val audio: StreamPermission = StreamPermission(),
    val video: StreamPermission? = null,
    val subVideo: StreamPermission? = null,
)

/**
 * roles is null when the server gives no list. PermissionStreams.audio always defaults to an
 * instance, while video and subVideo may be null.
 */
class StreamPermission(val roles: List<String>? = null)

/**
 * Keeps only the template's roles.
 */
class NERoomTemplate(val roles: List<RoomRole>)

/**
 * managers and seatItems default to empty lists; creator is null when absent.
 */
class SeatInfo(
    val creator: String? = null,
    val managers: List<String> = emptyList(),
    val seatItems: List<SeatItem> = emptyList(),
)

/**
 * status and onSeatType stay raw codes. updated is 0 when the server omits it.
 */
class SeatItem(
    val seatIndex: Int = 0,
    val status: Int = 0,
    val userUuid: String? = null,
    val userName: String? = null,
    val icon: String? = null,
    val onSeatType: Int? = null,
    val updated: Long = 0L,
)

/**
 * Has the same fields as SeatInvitationItem but is a separate type, so the two lists cannot be
 * mixed up.
 */
class SeatRequestItem(
    val seatIndex: Int = 0,
    val user: String = "",
    val userName: String? = null,
    val icon: String? = null,
)

class SeatInvitationItem(
    val seatIndex: Int = 0,
    val user: String = "",
    val userName: String? = null,
    val icon: String? = null,
)
