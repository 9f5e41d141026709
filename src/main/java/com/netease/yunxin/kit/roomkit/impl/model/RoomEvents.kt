package com.netease.yunxin.kit.roomkit.impl.model

import com.google.gson.annotations.SerializedName
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo

// Room events pushed by the server, picked by their "type" code in RoomEventDeserializer. Every
// parameter has a default so Gson uses the no-arg constructors.

/** A room event; the base class itself stands for an event of unknown type. */
open class RoomEvent(val roomUuid: String = "")

/**
 * An event of the room's numbered log; it may carry a whole snapshot instead (Base64 of gzip).
 * One without a number (-1) is applied at once and leaves the sequence as it is.
 */
open class SequenceRoomEvent(val sequence: Int = -1, val snapshot: String? = null) : RoomEvent()

fun RoomEvent.getSimpleName(): String = javaClass.simpleName

/** A member as events name it. */
class MemberRef(val userUuid: String = "", val rtcUid: String? = null)

/** Unnumbered: the server sends it without a sequence. */
class RoomClosedEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val reason: String = "")
}

class RoomPropertyUpdateEvent(
    val operatorUuid: String? = null,
    val detail: Detail = Detail(),
) : SequenceRoomEvent() {
    class Detail(val properties: RoomProperties = RoomProperties())
}

class RoomPropertyDeleteEvent(
    val operatorUuid: String? = null,
    val detail: Detail = Detail(),
) : SequenceRoomEvent() {
    class Detail(val key: String = "")
}

class MemberPropertyUpdateEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(
        val operated: MemberRef = MemberRef(),
        val properties: MemberProperties = MemberProperties(),
    )
}

class MemberPropertyDeleteEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val operated: MemberRef = MemberRef(), val key: String = "")
}

class MemberJoinRoomEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val members: List<RoomMember> = emptyList())
}

class MemberLeaveRoomEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(
        val members: List<MemberLeaveInfo> = emptyList(),
        val operator: MemberRef = MemberRef(),
    )
}

/** Detail of the chatroom and RTC presence events. */
class MembersDetail(val members: List<MemberRef> = emptyList())

class MemberJoinChatroomEvent(val detail: MembersDetail = MembersDetail()) : SequenceRoomEvent()

class MemberLeaveChatroomEvent(val detail: MembersDetail = MembersDetail()) : SequenceRoomEvent()

class MemberJoinRtcChannelEvent(val detail: MembersDetail = MembersDetail()) : SequenceRoomEvent()

class MemberLeaveRtcChannelEvent(val detail: MembersDetail = MembersDetail()) : SequenceRoomEvent()

class MemberStreamUpdateEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(
        val member: MemberRef = MemberRef(),
        val operator: MemberRef = MemberRef(),
        val streams: MemberStreams = MemberStreams(),
    )
}

class MemberStreamDeleteEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(
        val member: MemberRef = MemberRef(),
        val operator: MemberRef = MemberRef(),
        val streamType: String = "",
    )
}

class MemberStreamResetEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val member: MemberRef = MemberRef())
}

class MemberRoleChangeEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val member: MemberRef = MemberRef(), val role: String = "")
}

class MemberNameChangeEvent(val detail: Detail = Detail()) : SequenceRoomEvent() {
    class Detail(val member: MemberRef = MemberRef(), val userName: String = "")
}

class RoomLiveChangeMessageEvent(val data: RoomLiveInfo? = null) : SequenceRoomEvent()

/** [timestamp] is when the server renewed, in ms. */
class RoomRemainingSecondsRenewEvent(
    val timestamp: Long? = null,
    val renewData: RenewData = RenewData(),
) : SequenceRoomEvent() {
    class RenewData(val remainingSeconds: Long? = null)
}

/** A seat action; its type code is the [cmd] (RoomEventDeserializer.SEAT_*). */
class SeatActionEvent(
    @SerializedName("type") val cmd: Int = 0,
    val data: Data = Data(),
) : RoomEvent() {
    class Data(
        val seatUser: SeatUser = SeatUser(),
        val operatorUser: MemberRef = MemberRef(),
        val autoAgree: Boolean? = null,
    )

    /** [uuid] is the room's. */
    class SeatUser(val seatIndex: Int = 0, val userUuid: String = "", val uuid: String = "")
}

class SeatManagerChangeEvent(
    val isAdd: Boolean = false,
    val data: Data = Data(),
) : RoomEvent() {
    class Data(val uuid: String = "", val userUuid: String = "")
}

class SeatItemChangeEvent(
    val timestamp: Long = 0L,
    val data: Data = Data(),
) : RoomEvent() {
    class Data(val uuid: String = "", val seatList: List<SeatItem> = emptyList())
}
