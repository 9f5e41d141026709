package com.netease.yunxin.kit.roomkit.impl.model

import com.netease.yunxin.kit.roomkit.api.NEClientType
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A room member. Each state change is fired to the property-change listeners right when it is
 * set; setting a value equal to the current one fires nothing.
 */
open class RoomMemberImpl(
    knownUuid: String,
    knownRtcUid: String?,
    name: String,
    var avatar: String?,
    role: RoomRole,
    isAudioOn: Boolean,
    isVideoOn: Boolean,
    isInRtcChannel: Boolean,
    isInChatroom: Boolean,
    isSharingScreen: Boolean,
    var isSharingWhiteboard: Boolean,
    propertyMap: Map<String, NERoomPropertyValue>?,
    val clientType: NEClientType,
) : NERoomMember {

    override val uuid: String = knownUuid

    val userUuid: String
        get() = uuid

    val rtcUid: String? = knownRtcUid

    private val listeners = CopyOnWriteArrayList<PropertyChangeListener<MemberPropertyChangeEvent>>()

    /** The operator of the stream change being set, see [withStreamOperator]. */
    private var streamOperatorUuid: String? = null

    override var name: String = name
        set(value) {
            val old = field
            field = value
            if (old != value) fire(UserNameChange(this, old, value))
        }

    override var role: RoomRole = role
        set(value) {
            val old = field
            field = value
            if (old != value) fire(RoleChange(this, old, value))
        }

    override var isAudioOn: Boolean = isAudioOn
        set(value) {
            if (field == value) return
            field = value
            fire(AudioStateChange(this, value, streamOperatorUuid))
        }

    override var isVideoOn: Boolean = isVideoOn
        set(value) {
            if (field == value) return
            field = value
            fire(VideoStateChange(this, value, streamOperatorUuid))
        }

    override var isSharingScreen: Boolean = isSharingScreen
        set(value) {
            if (field == value) return
            field = value
            fire(ScreenShareStateChange(this, value, streamOperatorUuid))
        }

    var isInChatroom: Boolean = isInChatroom
        set(value) {
            if (field == value) return
            field = value
            fire(InChatroomChange(this, value))
        }

    /** In the RTC channel as the server knows it (room events, snapshots). */
    var isInRtcChannelOnServerSide: Boolean = isInRtcChannel
        set(value) = updateRtcPresence { field = value }

    /** In the RTC channel as the local engine reports it. */
    var isInRtcChannelOnClientSide: Boolean = false
        set(value) = updateRtcPresence { field = value }

    /** Either side is enough: the engine may report a member before the server does, and back. */
    override val isInRtcChannel: Boolean
        get() = isInRtcChannelOnServerSide || isInRtcChannelOnClientSide

    val propertyHolder = PropertyHolder(propertyMap) { updated, deleted ->
        fire(MemberPropertiesChange(this, updated, deleted))
    }

    fun addPropertyChangeListener(listener: PropertyChangeListener<MemberPropertyChangeEvent>) {
        listeners.addIfAbsent(listener)
    }

    /** Stream changes set inside [block] name [operatorUuid] as their operator. */
    internal fun withStreamOperator(operatorUuid: String?, block: () -> Unit) {
        streamOperatorUuid = operatorUuid
        try {
            block()
        } finally {
            streamOperatorUuid = null
        }
    }

    private inline fun updateRtcPresence(update: () -> Unit) {
        val old = isInRtcChannel
        update()
        if (old != isInRtcChannel) fire(InRtcChannelChange(this, isInRtcChannel))
    }

    private fun fire(event: MemberPropertyChangeEvent) {
        listeners.forEach { it.onPropertyChange(event) }
    }
}

/**
 * The local member, with its RTC credentials from the join. The join's RTC token serves one
 * channel join only: [oneshotRtcToken] gives it once, later joins fetch a new one.
 */
class LocalRoomMemberImpl(
    uuid: String,
    name: String,
    avatar: String?,
    role: RoomRole,
    isAudioOn: Boolean,
    isVideoOn: Boolean,
    isInRtcChannel: Boolean,
    isInChatroom: Boolean,
    isSharingScreen: Boolean,
    isSharingWhiteboard: Boolean,
    rtcUid: String?,
    val rtcKey: String?,
    private var rtcToken: String?,
    val whiteboardAuth: Map<String, Any>?,
    propertyMap: Map<String, NERoomPropertyValue>?,
    clientType: NEClientType,
) : RoomMemberImpl(
    uuid, rtcUid, name, avatar, role, isAudioOn, isVideoOn, isInRtcChannel, isInChatroom,
    isSharingScreen, isSharingWhiteboard, propertyMap, clientType
) {
    val oneshotRtcToken: String?
        get() = rtcToken.also { rtcToken = null }
}
