package com.netease.yunxin.kit.roomkit.api

/**
 * Live streaming of a room, available through NERoomContext.liveController.
 */
interface NERoomLiveController {
    fun startLive(request: NERoomLiveRequest, callback: NECallback<Unit>?)

    fun updateLive(request: NERoomLiveRequest, callback: NECallback<Unit>?)

    fun stopLive(callback: NECallback<Unit>?)
}
