package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import java.lang.reflect.Type

/**
 * Reads a room's live info, e.g. `{"title":"t","state":1,"liveLayout":1,"userUuidList":["u"]}`,
 * adapting what the server leaves out: no title is "", no state IDLE, no layout NONE, no users
 * an empty list. A non-object is no live info (null).
 */
object LiveAdaptionDeserializer : JsonDeserializer<RoomLiveInfo> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext
    ): RoomLiveInfo? {
        if (!json.isJsonObject) return null
        val live = json.asJsonObject
        return RoomLiveInfo(
            title = live.get("title")?.takeIf { it.isJsonPrimitive }?.asString ?: "",
            state = context.jsonDecode<NERoomLiveState>(live.get("state")) ?: NERoomLiveState.IDLE,
            liveLayout = context.jsonDecode<NERoomLiveLayout>(live.get("liveLayout"))
                ?: NERoomLiveLayout.NONE,
            userUuidList = (live.get("userUuidList") as? JsonArray)?.map { it.asString } ?: emptyList(),
            password = live.get("password")?.takeIf { it.isJsonPrimitive }?.asString,
        )
    }
}
