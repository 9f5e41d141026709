/*
 * Turns one room event object into the Kotlin class named by its numeric "type". The code is
 * looked up in a fixed table, and the context then fills the chosen subclass field by field.
 * Events with no class of their own fall back as the existing doc describes. An event whose "type"
 * is missing or not a primitive is handled like an unknown code.
 */
package com.netease.yunxin.kit.roomkit.impl.model

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads a room event `{"type": <code>, "roomUuid": .., ...}` into the class of its code. An
 * unknown code gives a plain [SequenceRoomEvent] when the event has a "sequence" (so the sequence
 * still advances), else a plain [RoomEvent].
 */
object RoomEventDeserializer : JsonDeserializer<RoomEvent> {
    /**
     * Codes 10 to 14 are room-level events.
     */
    const val ROOM_PROPERTY_UPDATE = 10
    const val ROOM_PROPERTY_DELETE = 11
    const val ROOM_CLOSED = 12
    const val ROOM_LIVE_CHANGE = 13
    const val ROOM_REMAINING_SECONDS_RENEW = 14
    /**
     * Codes 20 to 32 are member events.
     */
    const val MEMBER_JOIN_ROOM = 20
    const val MEMBER_LEAVE_ROOM = 21
    const val MEMBER_JOIN_RTC = 22
    const val MEMBER_LEAVE_RTC = 23
    const val MEMBER_JOIN_CHATROOM = 24
    const val MEMBER_LEAVE_CHATROOM = 25
    const val MEMBER_ROLE_CHANGE = 26
    const val MEMBER_NAME_CHANGE = 27
    const val MEMBER_PROPERTY_UPDATE = 28
    const val MEMBER_PROPERTY_DELETE = 29
    const val MEMBER_STREAM_UPDATE = 30
    const val MEMBER_STREAM_DELETE = 31
    const val MEMBER_STREAM_RESET = 32
    /**
     * Codes 100 to 109 are seat actions, and all of them map to SeatActionEvent.
     */
    const val SEAT_REQUEST_SUBMITTED = 100
    const val SEAT_REQUEST_CANCELLED = 101
    const val SEAT_REQUEST_APPROVED = 102
    const val SEAT_REQUEST_REJECTED = 103
    const val SEAT_LEAVE = 104
    const val SEAT_KICKED = 105
    const val SEAT_INVITATION_RECEIVED = 106
    const val SEAT_INVITATION_CANCELLED = 107
    const val SEAT_INVITATION_ACCEPTED = 108
    const val SEAT_INVITATION_REJECTED = 109
    /**
     * Seat manager changes and seat list changes have classes of their own.
     */
    const val SEAT_MANAGER_CHANGE = 110
    const val SEAT_LIST_CHANGE = 111

    /**
     * The range 100..109 adds ten entries, each mapped to SeatActionEvent, and a code added inside
     * that range is covered without a new entry. The two maps share no key, so the `+` replaces
     * nothing.
     */
    private val eventClasses: Map<Int, Class<out RoomEvent>> = mapOf(
        ROOM_PROPERTY_UPDATE to RoomPropertyUpdateEvent::class.java,
        ROOM_PROPERTY_DELETE to RoomPropertyDeleteEvent::class.java,
        ROOM_CLOSED to RoomClosedEvent::class.java,
        ROOM_LIVE_CHANGE to RoomLiveChangeMessageEvent::class.java,
        ROOM_REMAINING_SECONDS_RENEW to RoomRemainingSecondsRenewEvent::class.java,
        MEMBER_JOIN_ROOM to MemberJoinRoomEvent::class.java,
        MEMBER_LEAVE_ROOM to MemberLeaveRoomEvent::class.java,
        MEMBER_JOIN_RTC to MemberJoinRtcChannelEvent::class.java,
        MEMBER_LEAVE_RTC to MemberLeaveRtcChannelEvent::class.java,
        MEMBER_JOIN_CHATROOM to MemberJoinChatroomEvent::class.java,
        MEMBER_LEAVE_CHATROOM to MemberLeaveChatroomEvent::class.java,
        MEMBER_ROLE_CHANGE to MemberRoleChangeEvent::class.java,
        MEMBER_NAME_CHANGE to MemberNameChangeEvent::class.java,
        MEMBER_PROPERTY_UPDATE to MemberPropertyUpdateEvent::class.java,
        MEMBER_PROPERTY_DELETE to MemberPropertyDeleteEvent::class.java,
        MEMBER_STREAM_UPDATE to MemberStreamUpdateEvent::class.java,
        MEMBER_STREAM_DELETE to MemberStreamDeleteEvent::class.java,
        MEMBER_STREAM_RESET to MemberStreamResetEvent::class.java,
        SEAT_MANAGER_CHANGE to SeatManagerChangeEvent::class.java,
        SEAT_LIST_CHANGE to SeatItemChangeEvent::class.java,
    ) + (SEAT_REQUEST_SUBMITTED..SEAT_INVITATION_REJECTED).associateWith { SeatActionEvent::class.java }

    /**
     * typeOfT is not used; the class comes only from the JSON.
     */
    override fun deserialize(
        json: JsonElement,
        typeOfT: Type?,
        context: JsonDeserializationContext
    ): RoomEvent {
        // The element must be a JSON object, because asJsonObject throws for any other element.
        val event = json.asJsonObject
        // A missing "type", or one given as an object or array, yields null, so the table lookup
        // below misses.
        val type = event.get("type")?.takeIf { it.isJsonPrimitive }?.asInt
        // Example: type 13 selects RoomLiveChangeMessageEvent. Type 99 with "sequence" 7 selects
        // SequenceRoomEvent with sequence 7, and type 99 without a sequence falls through to null.
        val eventClass = eventClasses[type]
            ?: if (event.has("sequence")) SequenceRoomEvent::class.java else null
        // The plain RoomEvent is built by hand: deserializing RoomEvent again would come back here.
        return if (eventClass != null) {
            // The subclass keeps the codes it needs; SeatActionEvent, for example, reads "type"
            // into cmd.
            context.deserialize(event, eventClass)
        } else {
            // roomUuid is read by hand and falls back to an empty uuid when missing or not a
            // primitive.
            RoomEvent(event.get("roomUuid")?.takeIf { it.isJsonPrimitive }?.asString ?: "")
        }
    }
}
