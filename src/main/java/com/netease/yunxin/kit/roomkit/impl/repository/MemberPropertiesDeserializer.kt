/*
 * Turns a member's JSON object into MemberProperties: the states object decodes through the Gson
 * context, and each top-level entry shaped as an object with a primitive value becomes a named
 * property with its time.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.netease.yunxin.kit.roomkit.impl.model.MemberProperties
import com.netease.yunxin.kit.roomkit.impl.model.MemberStates
import com.netease.yunxin.kit.roomkit.impl.model.NERoomPropertyValue
import java.lang.reflect.Type

object MemberPropertiesDeserializer : JsonDeserializer<MemberProperties> {
    override fun deserialize(
        json: JsonElement?,
        type: Type?,
        context: JsonDeserializationContext
    ): MemberProperties {
        // Null or non-object input goes to the else branch, which gives default states and no
        // extra properties.
        if (json != null && json.isJsonObject) {
            val jsonObject = json.asJsonObject
            val states = context.deserialize<MemberStates>(
                jsonObject.getAsJsonObject("states"),
                MemberStates::class.java
            )
            val properties =
                buildMap<String, NERoomPropertyValue> {
                    jsonObject.entrySet().forEach {
                        val propertyKey = it.key
                        val propertyObject = it.value
                        // Entries that are not objects, or whose value is not a primitive, are
                        // skipped, so {"role":{"value":"host","time":17}} yields role = ("host",
                        // 17).
                        if (propertyObject.isJsonObject) {
                            (propertyObject.asJsonObject.get("value") as? JsonPrimitive)?.let { value ->
                                val valueTime = propertyObject.asJsonObject.get("time")
                                this[propertyKey] = NERoomPropertyValue(
                                    value = value.asString,
                                    time = valueTime.asLong
                                )
                            }
                        }
                    }
                }
            return MemberProperties(
                states = states,
                extraProperties = properties
            )
        } else {
            // 有可能没有
            val states = MemberStates()
            return MemberProperties(states = states)
        }
    }
}
