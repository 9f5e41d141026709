package com.netease.yunxin.kit.roomkit.api

/**
 * A preview of the local media before joining a room.
 */
interface NEPreviewRoomContext {
    val previewController: NEPreviewRoomRtcController

    fun addPreviewRoomListener(listener: NEPreviewRoomListener)

    fun removePreviewRoomListener(listener: NEPreviewRoomListener)
}
