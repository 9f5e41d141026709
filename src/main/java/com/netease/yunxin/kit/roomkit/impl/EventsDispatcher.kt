package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.model.PropertyHolder
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.model.RoomMemberImpl
import com.netease.yunxin.kit.roomkit.impl.model.RoomRole
import com.netease.yunxin.kit.roomkit.impl.model.RoomStatesHolder

/**
 * Opens a dispatcher for one live event ([beginSequential]) or for a batch of replayed events
 * ([beginReplay]). A live event's joins and leaves are passed on at once; a batch passes on its
 * net joins and leaves once, at its end, so a member who joins and leaves inside it is never
 * announced.
 */
internal class EventsDispatcherFactory(
    private val roomData: RoomData,
    private val onMembersJoined: (List<RoomMemberImpl>) -> Unit,
    private val onMembersRemoved: (List<RoomMemberImpl>) -> Unit,
) {
    fun beginSequential(block: (EventsDispatcher) -> Unit) = begin(false, block)

    fun beginReplay(block: (EventsDispatcher) -> Unit) = begin(true, block)

    private fun begin(batch: Boolean, block: (EventsDispatcher) -> Unit) {
        val dispatcher = EventsDispatcher(roomData, batch, onMembersJoined, onMembersRemoved)
        block(dispatcher)
        dispatcher.finish()
    }
}

/** Applies room events to the room and member states. */
internal class EventsDispatcher(
    private val roomData: RoomData,
    private val batch: Boolean,
    private val onMembersJoined: (List<RoomMemberImpl>) -> Unit,
    private val onMembersRemoved: (List<RoomMemberImpl>) -> Unit,
) {
    val roomStatesEditor: RoomStatesHolder = roomData

    /** The server time of a replayed batch, which ages the renewals in it. */
    var ts: Long? = null

    private val joined = LinkedHashMap<String, RoomMemberImpl>()
    private val removed = ArrayList<RoomMemberImpl>()
    private val editors = HashMap<RoomMemberImpl, MemberStatesEditor>()

    fun addMembers(members: List<RoomMemberImpl>) {
        if (!batch) return onMembersJoined(members)
        members.forEach { joined[it.userUuid] = it }
    }

    /** Each pair is (userUuid, rtcUid); see [findMember]. */
    fun removeMembers(members: List<Pair<String, String?>>) {
        val leaving = members.mapNotNull { (userUuid, rtcUid) ->
            val member = findMember(userUuid, rtcUid) ?: return@mapNotNull null
            if (joined[userUuid] === member) {
                joined.remove(userUuid)
                null
            } else {
                member
            }
        }
        if (!batch) {
            if (leaving.isNotEmpty()) onMembersRemoved(leaving)
        } else {
            removed += leaving
        }
    }

    fun getMemberStatesEditor(userUuid: String, rtcUid: String?): MemberStatesEditor? =
        findMember(userUuid, rtcUid)?.let { editors.getOrPut(it) { MemberStatesEditor(it) } }

    internal fun finish() {
        if (removed.isNotEmpty()) onMembersRemoved(removed.toList())
        if (joined.isNotEmpty()) onMembersJoined(joined.values.toList())
    }

    /**
     * The current member of that user, if the event's rtcUid (when given) is still its: an event
     * about an earlier join of the same user is ignored.
     */
    private fun findMember(userUuid: String, rtcUid: String?): RoomMemberImpl? {
        val member = joined[userUuid]
            ?: roomData.uid2members[userUuid]?.takeIf { current -> removed.none { it === current } }
        return member?.takeIf { rtcUid == null || it.rtcUid == rtcUid }
    }
}

/**
 * Edits one member's states for room events. A stream flag set here names as operator the one
 * its record holds, if the record is for the same on/off value.
 */
internal class MemberStatesEditor(private val member: RoomMemberImpl) {
    val audioStateOperatorRecord = StreamOperatorRecord()
    val videoStateOperatorRecord = StreamOperatorRecord()
    val screenShareStateOperatorRecord = StreamOperatorRecord()

    var isInChatroom: Boolean by member::isInChatroom
    var isInRtcChannelOnServerSide: Boolean by member::isInRtcChannelOnServerSide
    var role: RoomRole by member::role
    var name: String by member::name

    val propertyHolder: PropertyHolder
        get() = member.propertyHolder

    var isAudioOn: Boolean
        get() = member.isAudioOn
        set(value) = member.withStreamOperator(audioStateOperatorRecord.operatorOf(value)) {
            member.isAudioOn = value
        }

    var isVideoOn: Boolean
        get() = member.isVideoOn
        set(value) = member.withStreamOperator(videoStateOperatorRecord.operatorOf(value)) {
            member.isVideoOn = value
        }

    var isSharingScreen: Boolean
        get() = member.isSharingScreen
        set(value) = member.withStreamOperator(screenShareStateOperatorRecord.operatorOf(value)) {
            member.isSharingScreen = value
        }
}

/** Who last switched a stream on or off, as a room event said. */
internal class StreamOperatorRecord {
    private var on: Boolean? = null
    private var operatorUuid: String? = null

    fun set(on: Boolean, operatorUuid: String) {
        this.on = on
        this.operatorUuid = operatorUuid
    }

    fun clear() {
        on = null
        operatorUuid = null
    }

    fun operatorOf(on: Boolean): String? = operatorUuid.takeIf { this.on == on }
}
