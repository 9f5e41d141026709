/*
 * Holds the change events that members and rooms fire to their property-change listeners. Every
 * member event extends MemberPropertyChangeEvent and carries the member that fired it. Room events
 * extend the sealed RoomDataChangeEvent, so a `when` over them can be exhaustive.
 */
package com.netease.yunxin.kit.roomkit.impl.model

import com.netease.yunxin.kit.roomkit.api.NERoomLiveState

/** A change of one member's state, fired by the member itself. */
open class MemberPropertyChangeEvent(private val source: RoomMemberImpl) {
    fun getSource(): RoomMemberImpl = source
}

/**
 * Fired only when the name really changes, and after the field is set, so getSource().name already
 * equals newValue.
 */
class UserNameChange(source: RoomMemberImpl, val oldValue: String, val newValue: String) :
    MemberPropertyChangeEvent(source)

class RoleChange(source: RoomMemberImpl, val oldValue: RoomRole, val newValue: RoomRole) :
    MemberPropertyChangeEvent(source)

/** [operatorUuid] is who switched the stream, when a room event says so. */
class AudioStateChange(source: RoomMemberImpl, val newValue: Boolean, val operatorUuid: String?) :
    MemberPropertyChangeEvent(source)

/**
 * operatorUuid is null unless the change was set inside RoomMemberImpl.withStreamOperator.
 */
class VideoStateChange(source: RoomMemberImpl, val newValue: Boolean, val operatorUuid: String?) :
    MemberPropertyChangeEvent(source)

class ScreenShareStateChange(
    source: RoomMemberImpl,
    val newValue: Boolean,
    val operatorUuid: String?
) : MemberPropertyChangeEvent(source)

/**
 * newValue is the combined presence (server side or client side), fired only when that combined
 * value flips: a client-side true while the server side is already true fires nothing.
 */
class InRtcChannelChange(source: RoomMemberImpl, val newValue: Boolean) :
    MemberPropertyChangeEvent(source)

class InChatroomChange(source: RoomMemberImpl, val newValue: Boolean) :
    MemberPropertyChangeEvent(source)

/**
 * updated holds only entries whose value actually changed; deleted holds each removed entry with
 * its last value.
 */
class MemberPropertiesChange(
    source: RoomMemberImpl,
    val updated: Map<String, NERoomPropertyValue>,
    val deleted: Map<String, NERoomPropertyValue>,
) : MemberPropertyChangeEvent(source)

/** A change of the room's own state, fired by RoomData. */
sealed class RoomDataChangeEvent

/**
 * When the "lock" property changes, RoomData fires this before the RoomLockStateChange.
 */
class RoomPropertiesChange(
    val updated: Map<String, NERoomPropertyValue>,
    val deleted: Map<String, NERoomPropertyValue>,
) : RoomDataChangeEvent()

class RoomLockStateChange(val isLocked: Boolean) : RoomDataChangeEvent()

/**
 * state is IDLE when the room has no live info.
 */
class RoomLiveStateChange(val state: NERoomLiveState) : RoomDataChangeEvent()

class RemainingSecondsChange(val remainingSeconds: Long) : RoomDataChangeEvent()
