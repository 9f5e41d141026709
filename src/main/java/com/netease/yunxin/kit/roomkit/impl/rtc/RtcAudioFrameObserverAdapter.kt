package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameObserver
import com.netease.yunxin.kit.roomkit.api.NERoomRtcAudioFrameObserver
import com.netease.yunxin.kit.roomkit.impl.model.RoomData

/**
 * Hands the engine's audio frames to a room's [observer]. A remote frame is named by its
 * member's uuid; a frame of an RTC uid that is no member of the room is dropped.
 */
class RtcAudioFrameObserverAdapter internal constructor(
    private val observer: NERoomRtcAudioFrameObserver,
    private val roomData: RoomData,
) : NERtcAudioFrameObserver {
    override fun onRecordFrame(data: ByteArray, sampleRate: Int, channels: Int) {
        observer.onRecordFrame(data, sampleRate, channels)
    }

    override fun onPlaybackFrame(data: ByteArray, sampleRate: Int, channels: Int) {
        observer.onPlaybackFrame(data, sampleRate, channels)
    }

    override fun onPlaybackFrameBeforeMixing(uid: Long, data: ByteArray, sampleRate: Int, channels: Int) {
        val userUuid = roomData.rtcId2members[uid.toString()]?.uuid ?: return
        observer.onPlaybackFrameBeforeMixing(userUuid, data, sampleRate, channels)
    }
}
