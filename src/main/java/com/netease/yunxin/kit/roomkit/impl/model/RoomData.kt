package com.netease.yunxin.kit.roomkit.impl.model

import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import com.netease.yunxin.kit.roomkit.api.NERoomMember
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import java.util.concurrent.CopyOnWriteArrayList

/** The room states that room events edit (RoomData itself, through EventsDispatcher). */
interface RoomStatesHolder {
    val propertyHolder: PropertyHolder

    fun updateWhiteboardSharingInfo(uuid: String?, operatorUuid: String?)

    /** Marks the member named by the whiteboard-sharing info as sharing, and no one else. */
    fun updateWhiteboardSharingMember()

    fun setLiveState(liveInfo: RoomLiveInfo?)
}

/** The room's SIP dial-in: it joins the room's RTC channel. */
class SipInfo(val sipCid: String)

/**
 * The state of one joined room and its members. Changes of the room's own state are fired to the
 * property-change listeners; member changes are fired by the members.
 */
class RoomData(
    _roomUuid: String,
    _roomName: String,
    _password: String,
    _rtcCid: String?,
    _remainingSeconds: Long,
    _eventBuffMil: Long,
    roomProperties: RoomProperties,
) : RoomStatesHolder {

    private val listeners = CopyOnWriteArrayList<PropertyChangeListener<RoomDataChangeEvent>>()

    val roomUuid: String = _roomUuid
    var roomName: String = _roomName
    val password: String = _password
    val sip: SipInfo? = _rtcCid?.let { SipInfo(it) }

    /** How long to wait for missing events before fetching a snapshot; 0 fetches at once. */
    val eventBuffMillis: Long = _eventBuffMil

    var remainingSeconds: Long = _remainingSeconds
        set(value) {
            if (field == value) return
            field = value
            fire(RemainingSecondsChange(value))
        }

    lateinit var localMember: LocalRoomMemberImpl

    /** Members by user uuid, in join order. */
    val uid2members: MutableMap<String, RoomMemberImpl> = LinkedHashMap()

    val rtcId2members: MutableMap<String, RoomMemberImpl> = HashMap()

    /** RTC uids the engine saw join before their member was known. */
    val pendingJoinedRtcIds: MutableSet<String> = HashSet()

    override val propertyHolder = PropertyHolder(roomProperties.extraProperties) { updated, deleted ->
        val lockChanged = lockedByProperty() != isLocked
        if (lockChanged) isLocked = !isLocked
        fire(RoomPropertiesChange(updated, deleted))
        if (lockChanged) fire(RoomLockStateChange(isLocked))
    }

    /** The room is locked while its "lock" property is 1. */
    var isLocked: Boolean = lockedByProperty()
        private set

    var whiteboardSharingUuid: String? = roomProperties.wbSharingUuid?.value
        private set

    private var live: RoomLiveInfo? = roomProperties.live

    val liveState: RoomLiveInfo?
        get() = live

    fun getMember(uuid: String): NERoomMember? = uid2members[uuid]

    fun addPropertyChangeListener(listener: PropertyChangeListener<RoomDataChangeEvent>) {
        listeners.addIfAbsent(listener)
    }

    override fun updateWhiteboardSharingInfo(uuid: String?, operatorUuid: String?) {
        whiteboardSharingUuid = uuid
    }

    override fun updateWhiteboardSharingMember() {
        uid2members.values.forEach { it.isSharingWhiteboard = it.uuid == whiteboardSharingUuid }
    }

    /**
     * Listeners hear of a change of the live state only; no live info counts as IDLE. Live info
     * without a password (the server leaves it out of pushes) keeps the one known.
     */
    override fun setLiveState(liveInfo: RoomLiveInfo?) {
        val oldState = live?.state ?: NERoomLiveState.IDLE
        liveInfo?.apply { password = password ?: live?.password }
        live = liveInfo
        val newState = liveInfo?.state ?: NERoomLiveState.IDLE
        if (oldState != newState) fire(RoomLiveStateChange(newState))
    }

    private fun lockedByProperty(): Boolean = propertyHolder.value["lock"]?.value == "1"

    private fun fire(event: RoomDataChangeEvent) {
        listeners.forEach { it.onPropertyChange(event) }
    }
}
