package com.netease.yunxin.kit.roomkit.impl.live

import com.netease.yunxin.kit.roomkit.api.NERoomLiveLayout
import com.netease.yunxin.kit.roomkit.api.NERoomLiveState

/**
 * A room's live stream as the server describes it (read by LiveAdaptionDeserializer). The
 * [password] is not part of it: the room gives it apart, and the room context carries it over.
 */
data class RoomLiveInfo(
    val title: String,
    val state: NERoomLiveState,
    val liveLayout: NERoomLiveLayout,
    val userUuidList: List<String>,
    var password: String? = null,
)
