package com.netease.yunxin.kit.roomkit.api

/**
 * Receives raw PCM audio frames from the RTC engine; set with NERoomRtcController.setAudioFrameObserver.
 */
interface NERoomRtcAudioFrameObserver {
    /** A frame captured by the local microphone. */
    fun onRecordFrame(data: ByteArray, sampleRate: Int, channels: Int) {}

    /** The mixed frame about to be played. */
    fun onPlaybackFrame(data: ByteArray, sampleRate: Int, channels: Int) {}

    /** One remote member's frame before mixing. */
    fun onPlaybackFrameBeforeMixing(userUuid: String, data: ByteArray, sampleRate: Int, channels: Int) {}
}
