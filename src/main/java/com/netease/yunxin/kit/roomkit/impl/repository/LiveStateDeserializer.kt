package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import java.lang.reflect.Type

/** Reads a live state from the server's code; an unknown code is IDLE. */
object LiveStateDeserializer : JsonDeserializer<NERoomLiveState> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): NERoomLiveState {
        val value = json.asInt
        return NERoomLiveState.entries.firstOrNull { it.value == value } ?: NERoomLiveState.IDLE
    }
}
