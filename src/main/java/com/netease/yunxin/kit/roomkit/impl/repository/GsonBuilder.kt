/*
 * Holds one process-wide Gson instance, created on first use, that sends room properties, member
 * properties, live layout, live state, live info and room events through custom deserializers.
 */
package com.netease.yunxin.kit.roomkit.impl.repository

import com.google.gson.Gson
import com.google.gson.ToNumberPolicy
import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState
import com.netease.yunxin.kit.roomkit.impl.live.RoomLiveInfo
import com.netease.yunxin.kit.roomkit.impl.model.MemberProperties
import com.netease.yunxin.kit.roomkit.impl.model.RoomEvent
import com.netease.yunxin.kit.roomkit.impl.model.RoomEventDeserializer
import com.netease.yunxin.kit.roomkit.impl.model.RoomProperties

object GsonBuilder {
    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share a single instance.
     */
    val gson: Gson by lazy {
        com.google.gson.GsonBuilder()
            .registerTypeAdapter(RoomProperties::class.java, RoomPropertiesDeserializer)
            .registerTypeAdapter(MemberProperties::class.java, MemberPropertiesDeserializer)
            .registerTypeAdapter(NERoomLiveLayout::class.java, LiveLayoutDeserializer)
            .registerTypeAdapter(NERoomLiveState::class.java, LiveStateDeserializer)
            .registerTypeAdapter(
                RoomLiveInfo::class.java,
                LiveAdaptionDeserializer
            )
            .registerTypeAdapter(RoomEvent::class.java, RoomEventDeserializer)
            .setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE)
            .create()
    }
}
