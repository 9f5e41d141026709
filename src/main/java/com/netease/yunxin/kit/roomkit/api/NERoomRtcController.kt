/*
 * Extends the preview controller with the calls of a joined room's RTC channel and local media.
 * Calls taking an NECallback answer asynchronously through it; the others return at once with the
 * engine's code, or with a value such as a pitch, volume, position or Boolean. The example joins
 * the channel first, then unmutes and mutes its audio. Calls on another member take that member's
 * uuid.
 */
package com.netease.yunxin.kit.roomkit.api

import android.content.Intent
import android.media.projection.MediaProjection
import com.netease.lava.api.IVideoRender
import com.netease.yunxin.kit.roomkit.api.model.NEAudioDumpType
import com.netease.yunxin.kit.roomkit.api.model.NERoomCreateAudioEffectOption
import com.netease.yunxin.kit.roomkit.api.model.NERoomCreateAudioMixingOption
import com.netease.yunxin.kit.roomkit.api.model.NERoomReverbParam
import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcAudioFrameRequestFormat
import com.netease.yunxin.kit.roomkit.api.model.NEVideoStreamType
import com.netease.yunxin.kit.roomkit.api.view.NERoomVideoView

/**
 * The room's RTC channel and the local media. Int results are the engine's code (0 on success,
 * -1 when RTC is unsupported in the room or a member is unknown). Calls with a callback also
 * update the member's streams on the server.
 */
interface NERoomRtcController : NEPreviewRoomRtcController {
    /**
     * Needs a joined room; the example calls it before any audio call.
     */
    fun joinRtcChannel(callback: NECallback<Unit>?)

    fun leaveRtcChannel(callback: NECallback<Unit>?)

    /**
     * Short form; the overload below adds enableMediaPub.
     */
    fun muteMyAudio(callback: NECallback<Unit>?)

    /** [enableMediaPub] keeps publishing the microphone while muted. */
    fun muteMyAudio(enableMediaPub: Boolean, callback: NECallback<Unit>?)

    /**
     * Counterpart of muteMyAudio, with the same two forms.
     */
    fun unmuteMyAudio(callback: NECallback<Unit>?)

    fun unmuteMyAudio(enableMediaPub: Boolean, callback: NECallback<Unit>?)

    fun muteMyVideo(callback: NECallback<Unit>?)

    fun unmuteMyVideo(callback: NECallback<Unit>?)

    /**
     * Acts on another member, named by userUuid.
     */
    fun muteMemberAudio(userUuid: String, callback: NECallback<Unit>?)

    fun unmuteMemberAudio(userUuid: String, callback: NECallback<Unit>?)

    fun muteMemberVideo(userUuid: String, callback: NECallback<Unit>?)

    fun unmuteMemberVideo(userUuid: String, callback: NECallback<Unit>?)

    /**
     * screenShareResultData is the Intent from the platform's screen capture request, and
     * mediaProjectionCallback is registered for that MediaProjection.
     */
    fun startScreenShare(
        screenShareResultData: Intent,
        mediaProjectionCallback: MediaProjection.Callback,
        callback: NECallback<Unit>?,
    )

    fun stopScreenShare(callback: NECallback<Unit>?)

    fun stopMemberScreenShare(userUuid: String, callback: NECallback<Unit>?)

    /**
     * Null when no member shares the screen.
     */
    fun getScreenSharingUserUuid(): String?

    fun startChannelMediaRelay(callback: NECallback<Unit>?)

    /**
     * Returns a code at once, although its start answers through a callback.
     */
    fun stopChannelMediaRelay(): Int

    fun pauseLocalAudioRecording(): Int

    fun resumeLocalAudioRecording(): Int

    fun pauseLocalVideoCapture(): Int

    fun resumeLocalVideoCapture(): Int

    fun setAudioProfile(profile: Int, scenario: Int): Int

    fun setChannelProfile(channelProfile: Int): Int

    fun setClientRole(clientRole: Int): Int

    fun adjustRecordingSignalVolume(volume: Int): Int

    fun adjustPlaybackSignalVolume(volume: Int): Int

    fun adjustUserPlaybackSignalVolume(userUuid: String, volume: Int): Int

    fun enableLocalSubStreamAudio(): Int

    fun disableLocalSubStreamAudio(): Int

    fun enableEarBack(volume: Int): Int

    fun disableEarBack(): Int

    /**
     * Turns on the volume reports onRtcLocalAudioVolumeIndication and
     * onRtcRemoteAudioVolumeIndication; enableVad fills their vadFlag.
     */
    fun enableAudioVolumeIndication(enable: Boolean, interval: Int): Int

    fun enableAudioVolumeIndication(enable: Boolean, interval: Int, enableVad: Boolean): Int

    /**
     * NEEncryptionMode has one mode, SM4_ECB.
     */
    fun enableEncryption(gmEncryptKey: String, encryptionMode: NEEncryptionMode): Int

    fun disableEncryption(): Int

    fun enableAudioAINS(enable: Boolean): Int

    /**
     * Takes the same capture Intent and callback as startScreenShare, both nullable here.
     */
    fun enableLoopbackRecording(
        enable: Boolean,
        screenShareResultData: Intent?,
        mediaProjectionCallback: MediaProjection.Callback?,
    ): Int

    fun enableMediaPub(mediaType: Int, enable: Boolean): Int

    fun isSpeakerphoneOn(): Boolean

    fun setSpeakerphoneOn(spk: Boolean): Int

    fun setRecordDeviceMute(mute: Boolean): Int

    fun getNtpTimeOffset(): Long

    fun getParameter(parameterKey: String, extraInfo: String): String

    fun setParameters(parameter: String, value: Any)

    fun setStreamAlignmentProperty(baseline: Boolean)

    fun sendSEIMsg(seiMsg: String)

    /**
     * The parameter type allows null.
     */
    fun setAudioFrameObserver(audioFrameObserver: NERoomRtcAudioFrameObserver?): Int

    /**
     * Format defaults: 1 channel, 48000 Hz, opMode 0 (read-only).
     */
    fun setMixedAudioFrameParameters(format: NERoomRtcAudioFrameRequestFormat): Int

    fun setRecordingAudioFrameParameters(format: NERoomRtcAudioFrameRequestFormat): Int

    fun setExternalVideoSource(enable: Boolean): Int

    /**
     * Takes I420 frames; setExternalVideoSource switches the external source on or off.
     */
    fun pushExternalVideoFrame(frame: NERoomVideoFrame): Int

    fun setLocalVoiceEqualization(bandFrequency: Int, bandGain: Int): Int

    fun setLocalVoicePitch(pitch: Double): Int

    fun setLocalVoiceReverbParam(param: NERoomReverbParam): Int

    fun setAudioSubscribeOnlyBy(uidList: List<String>)

    fun subscribeRemoteAudioStream(userUuid: String): Int

    fun unsubscribeRemoteAudioStream(userUuid: String): Int

    fun subscribeRemoteAudioSubStream(userUuid: String): Int

    fun unsubscribeRemoteAudioSubStream(userUuid: String): Int

    /**
     * streamType HIGH or LOW picks the quality to receive.
     */
    fun subscribeRemoteVideoStream(userUuid: String, streamType: NEVideoStreamType): Int

    fun unsubscribeRemoteVideoStream(userUuid: String, streamType: NEVideoStreamType): Int

    fun subscribeRemoteVideoSubStream(userUuid: String): Int

    fun unsubscribeRemoteVideoSubStream(userUuid: String): Int

    fun setupLocalVideoRender(videoRender: IVideoRender?): Int

    fun setupRemoteVideoRender(videoRender: IVideoRender?, userUuid: String): Int

    /**
     * Shows the member's video in an NERoomVideoView; the type allows null.
     */
    fun setupRemoteVideoCanvas(canvas: NERoomVideoView?, userUuid: String): Int

    fun setupRemoteVideoSubStreamRender(videoRender: IVideoRender?, userUuid: String): Int

    fun setupRemoteVideoSubStreamCanvas(canvas: NERoomVideoView?, userUuid: String): Int

    /**
     * Writes PCM, WAV or ALL.
     */
    fun startAudioDump(type: NEAudioDumpType): Int

    fun stopAudioDump(): Int

    /**
     * Volumes are 0-100; loopCount -1 loops forever.
     */
    fun startAudioMixing(option: NERoomCreateAudioMixingOption): Int

    fun pauseAudioMixing(): Int

    fun resumeAudioMixing(): Int

    fun stopAudioMixing(): Int

    fun setAudioMixingPitch(pitch: Int): Int

    fun getAudioMixingPitch(): Int

    fun setAudioMixingPlaybackVolume(volume: Int): Int

    fun setAudioMixingSendVolume(volume: Int): Int

    fun getAudioMixingCurrentPosition(): Long

    /**
     * effectId is chosen here and names the effect in every later effect call and in
     * onAudioEffectFinished.
     */
    fun playEffect(effectId: Int, option: NERoomCreateAudioEffectOption): Int

    fun pauseEffect(effectId: Int): Int

    fun resumeEffect(effectId: Int): Int

    fun stopEffect(effectId: Int): Int

    fun stopAllEffects(): Int

    fun setEffectPitch(effectId: Int, pitch: Int): Int

    fun getEffectPitch(effectId: Int): Int

    fun setEffectPlaybackVolume(effectId: Int, volume: Int): Int

    fun getEffectPlaybackVolume(effectId: Int): Int

    fun setEffectSendVolume(effectId: Int, volume: Int): Int

    fun getEffectSendVolume(effectId: Int): Int

    /**
     * One of two position setters for an effect; the other is setEffectPositionWithId.
     */
    fun setEffectPosition(effectId: Int, position: Long): Int

    fun setEffectPositionWithId(effectId: Int, position: Long): Int

    fun getEffectCurrentPositionWithId(effectId: Int): Long

    /**
     * Pairs with getEffectCurrentPositionWithId to track an effect's progress.
     */
    fun getEffectDurationWithId(effectId: Int): Long
}
