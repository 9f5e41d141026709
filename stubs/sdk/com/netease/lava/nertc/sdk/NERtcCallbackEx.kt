// Stand-in for the outside RTC engine SDK: replaces its engine callback interface, with the
// callbacks the room SDK listens to.
package com.netease.lava.nertc.sdk

import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo

/** Engine events, delivered on the main looper. */
interface NERtcCallbackEx {
    fun onError(code: Int)

    fun onJoinChannel(result: Int, channelId: Long, elapsed: Long, uid: Long)

    fun onReJoinChannel(result: Int, channelId: Long)

    fun onLeaveChannel(result: Int)

    fun onDisconnect(reason: Int)

    fun onUserJoined(uid: Long, extraInfo: NERtcUserJoinExtraInfo?)

    fun onUserLeave(uid: Long, reason: Int, extraInfo: NERtcUserLeaveExtraInfo?)

    /** [deviceType]: 0 speakerphone, 1 wired headset, 2 earpiece, 3 bluetooth headset. */
    fun onAudioDeviceChanged(deviceType: Int)

    fun onRemoteAudioVolumeIndication(speakers: Array<out NERtcAudioVolumeInfo>?, totalVolume: Int)

    fun onLocalAudioVolumeIndication(volume: Int, vad: Boolean)

    /** [reason] 0: the mixing file played to its end. */
    fun onAudioMixingStateChanged(reason: Int)

    fun onAudioEffectFinished(effectId: Int)

    fun onAudioEffectTimestampUpdate(effectId: Long, timestampMs: Long)

    /** [state]: 1 disconnected, 2 connecting, 3 connected, 4 failed. */
    fun onConnectionStateChanged(state: Int, reason: Int)

    fun onRecvSEIMsg(userId: Long, message: String?)

    fun onVirtualBackgroundSourceEnabled(success: Boolean, reasonCode: Int)
}
