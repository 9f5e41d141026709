package com.netease.yunxin.kit.roomkit.api

/**
 * Local media outside a room's RTC channel. Both calls return the engine's code, 0 on success.
 */
interface NEPreviewRoomRtcController {
    fun startPreview(): Int

    fun stopPreview(): Int
}
