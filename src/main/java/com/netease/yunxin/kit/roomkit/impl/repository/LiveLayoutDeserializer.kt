package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import java.lang.reflect.Type

/** Reads a live layout from the server's code; an unknown code is NONE. */
object LiveLayoutDeserializer : JsonDeserializer<NERoomLiveLayout> {
    override fun deserialize(
        json: JsonElement,
        type: Type?,
        context: JsonDeserializationContext?
    ): NERoomLiveLayout {
        val value = json.asInt
        return NERoomLiveLayout.entries.firstOrNull { it.value == value } ?: NERoomLiveLayout.NONE
    }
}
