/*
 * Keeps one RTCRepository per room key in a process-wide map and wraps that repository's own
 * NERtcEngine. Nearly every method calls the matching engine method and returns its code
 * unchanged, and callers such as PreviewControllerImpl.handleResult read 0 as success. Engine
 * events reach engineCallback, which initialize hands to the engine and which relays each event to
 * the registered listeners. Stats go to statsObservers through the observer set at construction. A
 * caller gets the instance, adds listeners, initialises, makes calls and finally releases it;
 * after that the key maps to nothing until the next getInstance.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import com.netease.lava.api.IVideoRender
import com.netease.lava.nertc.sdk.NERtcCallbackEx
import com.netease.lava.nertc.sdk.NERtcEngine
import com.netease.lava.nertc.sdk.NERtcMediaRelayParam
import com.netease.lava.nertc.sdk.NERtcOption
import com.netease.lava.nertc.sdk.NERtcUserJoinExtraInfo
import com.netease.lava.nertc.sdk.NERtcUserLeaveExtraInfo
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameRequestFormat
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioEffectOption
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam
import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo
import com.netease.lava.nertc.sdk.stats.NERtcStats
import com.netease.lava.nertc.sdk.stats.NERtcStatsObserver
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig
import com.netease.lava.nertc.sdk.video.NERtcVideoConfig
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NEEncryptionMode
import com.netease.yunxin.kit.roomkit.api.NERoomVideoFrame
import com.netease.yunxin.kit.roomkit.api.model.NEVideoStreamType
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import java.util.concurrent.ConcurrentHashMap

/**
 * The RTC engine of one room. Calls are handed on to its own [NERtcEngine] and return the
 * engine's code; the engine's callbacks go to every listener added with [addListener] and its
 * statistics to every observer added with [addStatsObserver].
 */
class RTCRepository private constructor() {
    companion object {
        private const val TAG = "RTCRepository"
        /**
         * Keyed by room uuid, or by PREVIEW_KEY for a standalone preview. Concurrent getInstance
         * calls for one key all get the single stored instance.
         */
        private val instances = ConcurrentHashMap<String, RTCRepository>()

        /** The repository of [roomUuid], created on first use and kept until [release]. */
        fun getInstance(roomUuid: String): RTCRepository =
            instances.getOrPut(roomUuid) { RTCRepository() }
    }

    /**
     * Constructed together with the repository; initialize is what gives it the app key, the
     * options and engineCallback.
     */
    internal val engine = NERtcEngine()
    /**
     * Receivers of engine events. They are kept across initialize and emptied by release.
     */
    private val listeners = ListenerRegistry<NERtcCallbackEx>()
    private val statsObservers = ListenerRegistry<NERtcStatsObserver>()

    /**
     * The only callback given to the engine. Each event goes with its arguments unchanged to every
     * listener, so listeners added before or after initialize both receive it.
     */
    private val engineCallback = object : NERtcCallbackEx {
        override fun onError(code: Int) = listeners.notifyListeners { onError(code) }

        override fun onJoinChannel(result: Int, channelId: Long, elapsed: Long, uid: Long) =
            listeners.notifyListeners { onJoinChannel(result, channelId, elapsed, uid) }

        override fun onReJoinChannel(result: Int, channelId: Long) =
            listeners.notifyListeners { onReJoinChannel(result, channelId) }

        override fun onLeaveChannel(result: Int) = listeners.notifyListeners { onLeaveChannel(result) }

        override fun onDisconnect(reason: Int) = listeners.notifyListeners { onDisconnect(reason) }

        override fun onUserJoined(uid: Long, extraInfo: NERtcUserJoinExtraInfo?) =
            listeners.notifyListeners { onUserJoined(uid, extraInfo) }

        override fun onUserLeave(uid: Long, reason: Int, extraInfo: NERtcUserLeaveExtraInfo?) =
            listeners.notifyListeners { onUserLeave(uid, reason, extraInfo) }

        override fun onAudioDeviceChanged(deviceType: Int) =
            listeners.notifyListeners { onAudioDeviceChanged(deviceType) }

        // speakers is passed on as it is, null included, so each listener must check it.
        override fun onRemoteAudioVolumeIndication(
            speakers: Array<out NERtcAudioVolumeInfo>?,
            totalVolume: Int,
        ) =
            listeners.notifyListeners { onRemoteAudioVolumeIndication(speakers, totalVolume) }

        override fun onLocalAudioVolumeIndication(volume: Int, vad: Boolean) =
            listeners.notifyListeners { onLocalAudioVolumeIndication(volume, vad) }

        override fun onAudioMixingStateChanged(reason: Int) =
            listeners.notifyListeners { onAudioMixingStateChanged(reason) }

        override fun onAudioEffectFinished(effectId: Int) =
            listeners.notifyListeners { onAudioEffectFinished(effectId) }

        override fun onAudioEffectTimestampUpdate(effectId: Long, timestampMs: Long) =
            listeners.notifyListeners { onAudioEffectTimestampUpdate(effectId, timestampMs) }

        override fun onConnectionStateChanged(state: Int, reason: Int) =
            listeners.notifyListeners { onConnectionStateChanged(state, reason) }

        override fun onRecvSEIMsg(userId: Long, message: String?) =
            listeners.notifyListeners { onRecvSEIMsg(userId, message) }

        override fun onVirtualBackgroundSourceEnabled(success: Boolean, reasonCode: Int) =
            listeners.notifyListeners { onVirtualBackgroundSourceEnabled(success, reasonCode) }
    }

    /**
     * Stats are wired at construction, before initialize, and each report goes to whichever
     * observers are registered when it arrives.
     */
    init {
        engine.setStatsObserver(object : NERtcStatsObserver {
            override fun onRtcStats(stats: NERtcStats) = statsObservers.notifyListeners { onRtcStats(stats) }
        })
    }

    /** Sets the engine up with the RTC app [key]; [roomUuid] names the room in the log. */
    fun initialize(context: Context, roomUuid: String, key: String, option: NERtcOption): Int =
        engine.init(context, key, engineCallback, option).also {
            // The result is logged whether or not init succeeded, and then returned.
            RoomLog.i(TAG, "initialize: room=$roomUuid, result=$it")
        }

    /**
     * Adding a listener does not start the engine; events flow only once initialize has passed
     * engineCallback to it.
     */
    fun addListener(listener: NERtcCallbackEx) = listeners.addListener(listener)

    fun removeListener(listener: NERtcCallbackEx) = listeners.removeListener(listener)

    fun addStatsObserver(observer: NERtcStatsObserver) = statsObservers.addListener(observer)

    fun removeStatsObserver(observer: NERtcStatsObserver) = statsObservers.removeListener(observer)

    /** Releases the engine and drops this repository, so the next [getInstance] makes a new one. */
    fun release(roomUuid: String) {
        RoomLog.i(TAG, "release: room=$roomUuid")
        engine.release()
        // Cleared so that this released repository passes no further events to anyone still
        // registered.
        listeners.clear()
        statsObservers.clear()
        // Removes the entry only while it still maps to this instance, so releasing an older
        // repository leaves a newer one under the same key in place.
        instances.remove(roomUuid, this)
    }

    /**
     * The returned code belongs to this call alone; any onJoinChannel event reaches listeners
     * separately through engineCallback.
     */
    fun joinChannel(token: String, channelName: String, uid: Long): Int =
        engine.joinChannel(token, channelName, uid)

    fun leaveChannel(): Int = engine.leaveChannel()

    /**
     * updateChannelMediaRelay takes the same configuration type, and stopChannelMediaRelay takes
     * none.
     */
    fun startChannelMediaRelay(config: NERtcMediaRelayParam.ChannelMediaRelayConfiguration): Int =
        engine.startChannelMediaRelay(config)

    fun updateChannelMediaRelay(config: NERtcMediaRelayParam.ChannelMediaRelayConfiguration): Int =
        engine.updateChannelMediaRelay(config)

    fun stopChannelMediaRelay(): Int = engine.stopChannelMediaRelay()

    /**
     * profile and scenario are the engine's ints, as produced by RtcUtils.getRtcAudioProfile and
     * getRtcAudioScenario.
     */
    fun setLocalAudioProfile(profile: Int, scenario: Int): Int =
        engine.setLocalAudioProfile(profile, scenario)

    /**
     * The config is passed through; RtcUtils.getRtcVideoFrameRate and getRtcVideoProfile give
     * values within the engine's ranges for such a config.
     */
    fun setLocalVideoConfig(config: NERtcVideoConfig): Int = engine.setLocalVideoConfig(config)

    fun setChannelProfile(channelProfile: Int): Int = engine.setChannelProfile(channelProfile)

    /**
     * 0 is broadcaster and 1 is audience, as RtcUtils.getRtcRole maps them.
     */
    fun setClientRole(role: Int): Int = engine.setClientRole(role)

    fun enableLocalAudio(enable: Boolean): Int = engine.enableLocalAudio(enable)

    fun enableLocalVideo(enable: Boolean): Int = engine.enableLocalVideo(enable)

    fun enableLocalSubStreamAudio(enable: Boolean): Int = engine.enableLocalSubStreamAudio(enable)

    /** Publishes (or stops publishing) the local audio, while capture stays as it is. */
    fun enableAudioMediaPub(enable: Boolean): Int =
        engine.enableMediaPub(NERtcEngine.MEDIA_TYPE_AUDIO, enable)

    /**
     * Works like enableAudioMediaPub, but for any engine media type constant.
     */
    fun enableMediaPub(mediaType: Int, enable: Boolean): Int = engine.enableMediaPub(mediaType, enable)

    fun muteLocalAudioStream(mute: Boolean): Int = engine.muteLocalAudioStream(mute)

    fun muteLocalVideoStream(mute: Boolean): Int = engine.muteLocalVideoStream(mute)

    fun startVideoPreview(): Int = engine.startVideoPreview()

    fun stopVideoPreview(): Int = engine.stopVideoPreview()

    /**
     * Switches the video source; pushExternalVideoFrame below reports whether the engine takes a
     * frame.
     */
    fun setExternalVideoSource(enable: Boolean): Int = engine.setExternalVideoSource(enable)

    /** Whether the engine takes [frame]; it sends no media, so the frame's content is not read. */
    @Suppress("UNUSED_PARAMETER")
    fun pushExternalVideoFrame(frame: NERoomVideoFrame): Boolean = engine.pushExternalVideoFrame()

    /**
     * data carries the screen-capture grant from the MediaProjection request, and it goes to the
     * engine together with callback.
     */
    fun startScreenCapture(config: NERtcScreenConfig, data: Intent, callback: MediaProjection.Callback): Int =
        engine.startScreenCapture(config, data, callback)

    fun stopScreenCapture(): Int = engine.stopScreenCapture()

    /**
     * Unlike in startScreenCapture, data and callback are nullable here, and both go to the engine
     * as given.
     */
    fun enableLoopbackRecording(enable: Boolean, data: Intent?, callback: MediaProjection.Callback?): Int =
        engine.enableLoopbackRecording(enable, data, callback)

    fun setRecordDeviceMute(mute: Boolean): Int = engine.setRecordDeviceMute(mute)

    fun setSpeakerphoneOn(enable: Boolean): Int = engine.setSpeakerphoneOn(enable)

    /**
     * Reads the engine's current speaker state and returns a Boolean rather than a code.
     */
    fun isSpeakerphoneOn(): Boolean = engine.isSpeakerphoneOn()

    fun enableAudioAINS(enable: Boolean): Int = engine.enableAudioAINS(enable)

    fun enableEarBack(enable: Boolean, volume: Int): Int = engine.enableEarBack(enable, volume)

    fun adjustRecordingSignalVolume(volume: Int): Int = engine.adjustRecordingSignalVolume(volume)

    fun adjustPlaybackSignalVolume(volume: Int): Int = engine.adjustPlaybackSignalVolume(volume)

    fun adjustLoopBackRecordingSignalVolume(volume: Int): Int =
        engine.adjustLoopBackRecordingSignalVolume(volume)

    /**
     * Sets the volume for one remote user, keyed by RTC uid rather than by member uuid.
     */
    fun adjustUserPlaybackSignalVolume(uid: Long, volume: Int): Int =
        engine.adjustUserPlaybackSignalVolume(uid, volume)

    /**
     * interval and enableVad go to the engine, and the volume events this governs reach listeners
     * through engineCallback's volume indications.
     */
    fun enableAudioVolumeIndication(enable: Boolean, interval: Int, enableVad: Boolean): Int =
        engine.enableAudioVolumeIndication(enable, interval, enableVad)

    fun setLocalVoicePitch(pitch: Double): Int = engine.setLocalVoicePitch(pitch)

    fun setLocalVoiceEqualization(bandFrequency: Int, bandGain: Int): Int =
        engine.setLocalVoiceEqualization(bandFrequency, bandGain)

    fun setLocalVoiceReverbParam(param: NERtcReverbParam): Int = engine.setLocalVoiceReverbParam(param)

    /** The engine's encryption modes follow the order of [NEEncryptionMode]. */
    fun enableEncryption(key: String, mode: NEEncryptionMode): Int =
        engine.enableEncryption(true, mode.ordinal, key)

    /**
     * Turns encryption off with mode 0 and a null key.
     */
    fun disableEncryption(): Int = engine.enableEncryption(false, 0, null)

    fun startAudioDump(type: Int): Int = engine.startAudioDump(type)

    fun stopAudioDump(): Int = engine.stopAudioDump()

    fun setStreamAlignmentProperty(enable: Boolean): Int = engine.setStreamAlignmentProperty(enable)

    /**
     * Takes only the adapter type, which maps remote uids to member uuids before the room's
     * observer sees a frame; null is passed through.
     */
    fun setAudioFrameObserver(observer: RtcAudioFrameObserverAdapter?): Int =
        engine.setAudioFrameObserver(observer)

    fun setRecordingAudioFrameParameters(format: NERtcAudioFrameRequestFormat): Int =
        engine.setRecordingAudioFrameParameters(format)

    fun setMixedAudioFrameParameters(format: NERtcAudioFrameRequestFormat): Int =
        engine.setMixedAudioFrameParameters(format)

    fun sendSEIMsg(message: String): Int = engine.sendSEIMsg(message)

    /**
     * Named setParameters, but sets a single key through the engine's setParameter.
     */
    fun setParameters(key: String, value: Any): Int = engine.setParameter(key, value)

    /**
     * Returns the engine's string rather than a code.
     */
    fun getParameter(key: String, extraInfo: String): String = engine.getParameter(key, extraInfo)

    fun getNtpTimeOffset(): Long = engine.getNtpTimeOffset()

    /**
     * A null render is passed on as it is; releaseLocalVideoRender below makes the same call with
     * null.
     */
    fun setupLocalVideoCanvas(render: IVideoRender?): Int = engine.setupLocalVideoCanvas(render)

    /** Detaches the local render from the engine. */
    fun releaseLocalVideoRender(): Int = engine.setupLocalVideoCanvas(null)

    /**
     * Sets the main-stream canvas of a remote RTC uid; setupRemoteSubStreamVideoCanvas does the
     * same for the sub-stream.
     */
    fun setupRemoteVideoCanvas(render: IVideoRender?, uid: Long): Int =
        engine.setupRemoteVideoCanvas(render, uid)

    fun setupRemoteSubStreamVideoCanvas(render: IVideoRender?, uid: Long): Int =
        engine.setupRemoteSubStreamVideoCanvas(render, uid)

    fun subscribeRemoteAudioStream(uid: Long, subscribe: Boolean): Int =
        engine.subscribeRemoteAudioStream(uid, subscribe)

    fun subscribeRemoteAudioSubStream(uid: Long, subscribe: Boolean): Int =
        engine.subscribeRemoteAudioSubStream(uid, subscribe)

    /** The engine's stream types follow the order of [NEVideoStreamType] (high, then low). */
    fun subscribeRemoteVideoStream(uid: Long, streamType: NEVideoStreamType, subscribe: Boolean): Int =
        engine.subscribeRemoteVideoStream(uid, streamType.ordinal, subscribe)

    /**
     * Unlike subscribeRemoteVideoStream, sub-stream video takes no stream type.
     */
    fun subscribeRemoteSubStreamVideo(uid: Long, subscribe: Boolean): Int =
        engine.subscribeRemoteSubStreamVideo(uid, subscribe)

    /**
     * Takes RTC uids as a LongArray and hands it straight to the engine.
     */
    fun setAudioSubscribeOnlyBy(uids: LongArray): Int = engine.setAudioSubscribeOnlyBy(uids)

    /**
     * The effect calls that follow are keyed by the effectId given to playEffect.
     */
    fun playEffect(effectId: Int, option: NERtcCreateAudioEffectOption): Int =
        engine.playEffect(effectId, option)

    fun stopEffect(effectId: Int): Int = engine.stopEffect(effectId)

    fun stopAllEffects(): Int = engine.stopAllEffects()

    fun pauseEffect(effectId: Int): Int = engine.pauseEffect(effectId)

    fun resumeEffect(effectId: Int): Int = engine.resumeEffect(effectId)

    fun setEffectPitch(effectId: Int, pitch: Int): Int = engine.setEffectPitch(effectId, pitch)

    fun getEffectPitch(effectId: Int): Int = engine.getEffectPitch(effectId)

    fun setEffectPlaybackVolume(effectId: Int, volume: Int): Int =
        engine.setEffectPlaybackVolume(effectId, volume)

    fun getEffectPlaybackVolume(effectId: Int): Int = engine.getEffectPlaybackVolume(effectId)

    fun setEffectSendVolume(effectId: Int, volume: Int): Int = engine.setEffectSendVolume(effectId, volume)

    fun getEffectSendVolume(effectId: Int): Int = engine.getEffectSendVolume(effectId)

    fun setEffectPosition(effectId: Int, position: Long): Int = engine.setEffectPosition(effectId, position)

    /**
     * Makes the same engine call as setEffectPosition, so both names reach it.
     */
    fun setEffectPositionWithId(effectId: Int, position: Long): Int =
        engine.setEffectPosition(effectId, position)

    /**
     * Position and duration come back as Long values rather than codes.
     */
    fun getEffectCurrentPositionWithId(effectId: Int): Long = engine.getEffectCurrentPosition(effectId)

    fun getEffectDurationWithId(effectId: Int): Long = engine.getEffectDuration(effectId)

    /**
     * Mixing has a single track, so its calls take no id, unlike the effect calls.
     */
    fun startAudioMixing(option: NERtcCreateAudioMixingOption): Int = engine.startAudioMixing(option)

    fun stopAudioMixing(): Int = engine.stopAudioMixing()

    fun pauseAudioMixing(): Int = engine.pauseAudioMixing()

    fun resumeAudioMixing(): Int = engine.resumeAudioMixing()

    fun setAudioMixingPitch(pitch: Int): Int = engine.setAudioMixingPitch(pitch)

    fun getAudioMixingPitch(): Int = engine.getAudioMixingPitch()

    fun setAudioMixingPlaybackVolume(volume: Int): Int = engine.setAudioMixingPlaybackVolume(volume)

    fun setAudioMixingSendVolume(volume: Int): Int = engine.setAudioMixingSendVolume(volume)

    /**
     * Returns the position as a Long rather than a code.
     */
    fun getAudioMixingCurrentPosition(): Long = engine.getAudioMixingCurrentPosition()
}
