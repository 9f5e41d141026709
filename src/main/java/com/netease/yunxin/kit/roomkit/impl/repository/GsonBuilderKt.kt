/*
 * Decodes a JSON element as the reified type, returning null for a null element or any
 * deserialization failure.
 */
@file:JvmName("GsonBuilderKt")

package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonElement

inline fun <reified T> JsonDeserializationContext.jsonDecode(json: JsonElement?): T? = json?.let {
    runCatching {
        deserialize<T>(
            it,
            T::class.java
        )
    }.getOrNull()
}
