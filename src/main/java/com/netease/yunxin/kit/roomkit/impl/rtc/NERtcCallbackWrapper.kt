/*
 * Implements every NERtcCallbackEx event with an empty body, so a subclass overrides only the
 * events it handles and the rest do nothing. Because it is an NERtcCallbackEx, an instance can be
 * passed to RTCRepository.addListener and receive the events that the repository's engine callback
 * passes on.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.lava.nertc.sdk.NERtcCallbackEx
import com.netease.lava.nertc.sdk.NERtcUserJoinExtraInfo
import com.netease.lava.nertc.sdk.NERtcUserLeaveExtraInfo
import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo

/** An engine callback whose events are all optional: override only the ones of interest. */
open class NERtcCallbackWrapper : NERtcCallbackEx {
    override fun onError(code: Int) {}

    override fun onJoinChannel(result: Int, channelId: Long, elapsed: Long, uid: Long) {}

    override fun onReJoinChannel(result: Int, channelId: Long) {}

    override fun onLeaveChannel(result: Int) {}

    override fun onDisconnect(reason: Int) {}

    /**
     * extraInfo is nullable, so an override must check it before reading it.
     */
    override fun onUserJoined(uid: Long, extraInfo: NERtcUserJoinExtraInfo?) {}

    override fun onUserLeave(uid: Long, reason: Int, extraInfo: NERtcUserLeaveExtraInfo?) {}

    override fun onAudioDeviceChanged(deviceType: Int) {}

    /**
     * speakers is nullable and must be checked before an override reads any volumes from it.
     */
    override fun onRemoteAudioVolumeIndication(speakers: Array<out NERtcAudioVolumeInfo>?, totalVolume: Int) {}

    override fun onLocalAudioVolumeIndication(volume: Int, vad: Boolean) {}

    override fun onAudioMixingStateChanged(reason: Int) {}

    override fun onAudioEffectFinished(effectId: Int) {}

    override fun onAudioEffectTimestampUpdate(effectId: Long, timestampMs: Long) {}

    override fun onConnectionStateChanged(state: Int, reason: Int) {}

    override fun onRecvSEIMsg(userId: Long, message: String?) {}

    override fun onVirtualBackgroundSourceEnabled(success: Boolean, reasonCode: Int) {}
}
