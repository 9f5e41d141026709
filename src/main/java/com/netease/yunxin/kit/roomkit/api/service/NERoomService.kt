package com.netease.yunxin.kit.roomkit.api.service

import com.netease.yunxin.kit.roomkit.api.NECallback
import com.netease.yunxin.kit.roomkit.api.NEPreviewRoomContext
import com.netease.yunxin.kit.roomkit.api.NERoomContext

/**
 * Rooms: create, join, preview, and the contexts of joined rooms.
 */
interface NERoomService {
    val previewRoomContext: NEPreviewRoomContext?

    fun createRoom(params: NECreateRoomParams, options: NECreateRoomOptions, callback: NECallback<Unit?>)

    fun joinRoom(params: NEJoinRoomParams, options: NEJoinRoomOptions, callback: NECallback<NERoomContext?>)

    /** Cancels a pending join of [roomUuid]; returns 0. */
    fun cancelJoinRoom(roomUuid: String): Int

    /** The context of a joined room, null once the room ended. */
    fun getRoomContext(roomUuid: String): NERoomContext?

    fun previewRoom(
        params: NEPreviewRoomParams,
        options: NEPreviewRoomOptions,
        callback: NECallback<NEPreviewRoomContext?>,
    )
}
