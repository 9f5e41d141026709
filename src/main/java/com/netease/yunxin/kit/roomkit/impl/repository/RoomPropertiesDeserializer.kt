/*
 * Converts the room's properties object in one pass. The system entries are passed back to the
 * Gson context to decode into their own types, so those types' adapters decide how malformed
 * entries read. wbSharingUuid and every non-system key go through propertyValueOf.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import com.netease.yunxin.kit.roomkit.impl.model.ChatroomProperty
import com.netease.yunxin.kit.roomkit.impl.model.NERoomPropertyValue
import com.netease.yunxin.kit.roomkit.impl.model.RoomProperties
import com.netease.yunxin.kit.roomkit.impl.model.RoomSeatProperty
import com.netease.yunxin.kit.roomkit.impl.model.RtcProperty
import java.lang.reflect.Type

/**
 * Reads the room's properties: the system keys "chatroom", "roomSeat", "live", "rtc" and
 * "wbSharingUuid" into their fields, and every other key whose entry is
 * `{"value": <primitive>, "time": <ms>}` (e.g. "lock" and the users' keys) into extraProperties.
 */
object RoomPropertiesDeserializer : JsonDeserializer<RoomProperties> {
    /**
     * A key listed here is kept out of extraProperties, so a new system key must also get its own
     * field below or its data is lost.
     */
    private val systemKeys = setOf("chatroom", "roomSeat", "live", "rtc", "wbSharingUuid")

    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext
    ): RoomProperties {
        // Null or non-object input gives a RoomProperties of defaults instead of an error.
        if (json == null || !json.isJsonObject) return RoomProperties()
        val properties = json.asJsonObject
        return RoomProperties(
            chatroom = context.jsonDecode<ChatroomProperty>(properties.get("chatroom")),
            roomSeat = context.jsonDecode<RoomSeatProperty>(properties.get("roomSeat")),
            live = context.jsonDecode<RoomLiveInfo>(properties.get("live")),
            rtc = context.jsonDecode<RtcProperty>(properties.get("rtc")),
            wbSharingUuid = propertyValueOf(properties.get("wbSharingUuid")),
            extraProperties = buildMap {
                // Non-system entries that are not value objects, e.g. `"x": 3`, are skipped and do
                // not appear in extraProperties.
                properties.entrySet()
                    .filter { it.key !in systemKeys }
                    .forEach { entry -> propertyValueOf(entry.value)?.let { put(entry.key, it) } }
            }
        )
    }

    /** A `{"value": .., "time": ..}` entry; a missing time is 0. */
    private fun propertyValueOf(entry: JsonElement?): NERoomPropertyValue? {
        // A value that is absent, or is a nested object or array, drops the whole entry.
        val value = (entry as? JsonObject)?.get("value") as? JsonPrimitive ?: return null
        val time = (entry.get("time") as? JsonPrimitive)?.asLong ?: 0L
        // asString keeps numbers and booleans as text, so {"value": 5, "time": 9} gives value "5"
        // and time 9.
        return NERoomPropertyValue(value = value.asString, time = time)
    }
}
