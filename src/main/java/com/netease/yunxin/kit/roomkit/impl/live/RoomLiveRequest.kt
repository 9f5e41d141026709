package com.netease.yunxin.kit.roomkit.impl.live

import com.netease.yunxin.kit.roomkit.api.NERoomLiveRequest

/** The body of a start or update of a live stream; a null password is left out. */
data class RoomLiveRequest(
    val title: String,
    val liveLayout: Int,
    val password: String?,
    val userUuidList: List<String>,
) {
    constructor(request: NERoomLiveRequest) : this(
        request.title,
        request.liveLayout.value,
        request.password,
        request.userUuidList
    )
}
