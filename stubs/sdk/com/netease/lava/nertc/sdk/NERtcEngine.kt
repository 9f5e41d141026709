// Stand-in for the outside RTC engine SDK: replaces its engine class with the members the room
// SDK's RTCRepository calls. It keeps the engine's local state and answers from it. It opens no
// network connection and captures, sends or plays no media; its callbacks come on the main looper.
package com.netease.lava.nertc.sdk

import android.content.Context
import android.content.Intent
import android.media.projection.MediaProjection
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import com.netease.lava.api.IVideoRender
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameObserver
import com.netease.lava.nertc.sdk.audio.NERtcAudioFrameRequestFormat
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioEffectOption
import com.netease.lava.nertc.sdk.audio.NERtcCreateAudioMixingOption
import com.netease.lava.nertc.sdk.audio.NERtcReverbParam
import com.netease.lava.nertc.sdk.stats.NERtcAudioVolumeInfo
import com.netease.lava.nertc.sdk.stats.NERtcStats
import com.netease.lava.nertc.sdk.stats.NERtcStatsObserver
import com.netease.lava.nertc.sdk.video.NERtcScreenConfig
import com.netease.lava.nertc.sdk.video.NERtcVideoConfig
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The RTC engine. Every call returns 0 on success, [ERR_NOT_INITIALIZED] before [init],
 * [ERR_INVALID_PARAM] for a value out of range or an unknown effect, [ERR_INVALID_STATE] when
 * the call does not fit the current state. Effects and audio mixing play PCM WAV files: the
 * length comes from the file header and the position follows the clock. Engines of the process in
 * one channel hear each other's SEI messages and are in each other's volume indications. Call it
 * from one thread.
 */
class NERtcEngine {
    /**
     * Unlike the SDK, whose engine is the process-wide singleton from NERtcEngine.getInstance(),
     * this stub has no getInstance and is built with its constructor. Several engines can share
     * one process, and the static channel maps below link them.
     */
    companion object {
        const val ERR_NOT_INITIALIZED = -101
        const val ERR_INVALID_STATE = -102
        const val ERR_INVALID_PARAM = -103

        /** startChannelMediaRelay while a relay runs. */
        const val ERR_RELAY_ALREADY_RUNNING = 30110

        /** The media type of [enableMediaPub]; audio is the only one. */
        const val MEDIA_TYPE_AUDIO = 0

        private const val TAG = "NERtcEngine"
        private const val STATS_INTERVAL_MS = 2000L
        private const val RECONNECT_TIMEOUT_MS = 30_000L
        private val FRAME_RATES = setOf(7, 10, 15, 24, 30, 60)
        private val SAMPLE_RATES = setOf(8000, 16000, 32000, 44100, 48000)

        /** A stable id per channel name within the process. */
        private val channelIds = HashMap<String, Long>()

        /** The engines in each channel. */
        private val channelEngines = HashMap<String, MutableSet<NERtcEngine>>()

        private fun now() = SystemClock.uptimeMillis()
    }

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val eventToken = Any()
    private val timerToken = Any()
    private val linkToken = Any()

    private var initialized = false
    private var option = NERtcOption()
    private var callback: NERtcCallbackEx? = null
    private var statsObserver: NERtcStatsObserver? = null

    private var channelName: String? = null
    private var uid = 0L
    private var joinedAt = 0L
    private var relay: Map<String, NERtcMediaRelayParam.ChannelMediaRelayInfo>? = null

    private var audioProfile = 0
    private var audioScenario = 0
    private var videoConfig = NERtcVideoConfig()
    private var channelProfile = 0
    var clientRole = 0
        private set
    var localAudioEnabled = false
        private set
    var localVideoEnabled = false
        private set
    private var localSubStreamAudioEnabled = false
    var audioPub = true
        private set
    private var audioMuted = false
    private var videoMuted = false
    var previewing = false
        private set
    private var externalVideoSource = false
    var screenCapture: NERtcScreenConfig? = null
        private set
    private var loopbackRecording = false
    private var recordDeviceMuted = false
    private var speakerphoneOn = false
    private var ainsEnabled = false
    private var earBackVolume: Int? = null
    private var recordingVolume = 100
    private var playbackVolume = 100
    private var loopbackVolume = 100
    private val userPlaybackVolumes = HashMap<Long, Int>()
    private var indicationInterval = 0
    private var indicationVad = false
    private var encryption: Pair<Int, String>? = null
    private var audioDumpType: Int? = null
    private var streamAlignment = false
    private var voicePitch = 1.0
    private val voiceEqualization = HashMap<Int, Int>()
    private var reverbParam: NERtcReverbParam? = null
    private var audioFrameObserver: NERtcAudioFrameObserver? = null
    private var recordingFrameFormat: NERtcAudioFrameRequestFormat? = null
    private var mixedFrameFormat: NERtcAudioFrameRequestFormat? = null
    private val parameters = HashMap<String, Any>()
    private var localCanvas: IVideoRender? = null
    private val remoteCanvases = HashMap<Long, IVideoRender>()
    private val remoteSubStreamCanvases = HashMap<Long, IVideoRender>()
    private val subscribedAudio = HashSet<Long>()
    private val subscribedAudioSub = HashSet<Long>()
    private val subscribedVideo = HashMap<Long, Int>()
    private val subscribedSubVideo = HashSet<Long>()
    private var audioSubscribeOnlyBy: LongArray? = null
    private val effects = HashMap<Int, Playback>()
    private var mixing: Playback? = null
    private var connectivity: ConnectivityManager? = null
    private var linkLost = false

    /**
     * The channel follows the device's network: lost, the connection fails (state 4); back within
     * [RECONNECT_TIMEOUT_MS], the engine rejoins, else it drops the channel and reports onDisconnect.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) = emit {
            if (channelName == null || linkLost) return@emit
            onConnectionStateChanged(4, 0)
            linkLost = true
            handler.postDelayed({ dropChannel(); onDisconnect(0) }, linkToken, RECONNECT_TIMEOUT_MS)
        }

        override fun onAvailable(network: Network) = emit {
            val channel = channelName?.takeIf { linkLost } ?: return@emit
            linkLost = false
            handler.removeCallbacksAndMessages(linkToken)
            onReJoinChannel(0, synchronized(channelIds) { channelIds.getValue(channel) })
        }
    }

    // ---- life cycle and channel ----

    fun init(context: Context, appKey: String, callback: NERtcCallbackEx, option: NERtcOption): Int {
        if (initialized) return ERR_INVALID_STATE
        if (appKey.isEmpty()) return ERR_INVALID_PARAM
        initialized = true
        this.option = option
        this.callback = callback
        connectivity = (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
            .apply { registerDefaultNetworkCallback(networkCallback) }
        log(Log.INFO, "init: package=${context.packageName}, logDir=${option.logDir}")
        return 0
    }

    /** Stops everything and forgets the state; no callback follows. */
    fun release() {
        log(Log.INFO, "release")
        connectivity?.unregisterNetworkCallback(networkCallback)
        connectivity = null
        effects.values.forEach { it.cancel() }
        mixing?.cancel()
        handler.removeCallbacksAndMessages(eventToken)
        dropChannel()
        initialized = false
        callback = null
        statsObserver = null
        effects.clear()
        mixing = null
    }

    fun setStatsObserver(observer: NERtcStatsObserver?) {
        statsObserver = observer
    }

    /** Accepts the join at once; onJoinChannel(0, ...) follows on the main looper. */
    fun joinChannel(token: String, channelName: String, uid: Long): Int {
        if (!initialized) return ERR_NOT_INITIALIZED
        if (this.channelName != null) return ERR_INVALID_STATE
        if (channelName.isEmpty() || uid <= 0) return ERR_INVALID_PARAM
        log(Log.INFO, "joinChannel: channel=$channelName, uid=$uid, token=${token.isNotEmpty()}")
        val start = now()
        // Channel ids here come from a per-process counter keyed by channel name: the first name
        // gets 1, the next 2. The SDK gets the channel id from its server when joining, so the
        // values differ.
        val channelId = synchronized(channelIds) { channelIds.getOrPut(channelName) { channelIds.size + 1L } }
        this.channelName = channelName
        this.uid = uid
        channelEngines.getOrPut(channelName) { LinkedHashSet() } += this
        emit {
            joinedAt = now()
            // A leave before this callback has already stopped the channel.
            if (this@NERtcEngine.channelName != null) scheduleTimers()
            // The elapsed value reported here is only the delay of the main-looper post. The SDK
            // reports a real join time over the network.
            onJoinChannel(0, channelId, joinedAt - start, uid)
        }
        return 0
    }

    /** Leaves the channel and stops a media relay; onLeaveChannel(0) follows. */
    fun leaveChannel(): Int {
        if (!initialized) return ERR_NOT_INITIALIZED
        if (channelName == null) return ERR_INVALID_STATE
        log(Log.INFO, "leaveChannel: channel=$channelName")
        dropChannel()
        emit { onLeaveChannel(0) }
        return 0
    }

    /** Out of the channel: no relay, timers or pending reconnect. */
    private fun dropChannel() {
        linkLost = false
        handler.removeCallbacksAndMessages(linkToken)
        handler.removeCallbacksAndMessages(timerToken)
        channelEngines[channelName]?.remove(this)
        channelName = null
        relay = null
    }

    fun startChannelMediaRelay(config: NERtcMediaRelayParam.ChannelMediaRelayConfiguration): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        channelName == null -> ERR_INVALID_STATE
        relay != null -> ERR_RELAY_ALREADY_RUNNING
        config.destChannelInfos.isEmpty() -> ERR_INVALID_PARAM
        else -> 0.also { relay = config.destChannelInfos.toMap() }
    }

    fun updateChannelMediaRelay(config: NERtcMediaRelayParam.ChannelMediaRelayConfiguration): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        relay == null -> ERR_INVALID_STATE
        config.destChannelInfos.isEmpty() -> ERR_INVALID_PARAM
        else -> 0.also { relay = config.destChannelInfos.toMap() }
    }

    fun stopChannelMediaRelay(): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        relay == null -> ERR_INVALID_STATE
        else -> 0.also { relay = null }
    }

    // ---- local media ----

    fun setLocalAudioProfile(profile: Int, scenario: Int): Int =
        change(profile in 0..6 && scenario in 0..3) {
            audioProfile = profile
            audioScenario = scenario
        }

    fun setLocalVideoConfig(config: NERtcVideoConfig): Int =
        change(config.width >= 0 && config.height >= 0 && config.frameRate in FRAME_RATES) {
            videoConfig = NERtcVideoConfig().apply {
                width = config.width
                height = config.height
                frameRate = config.frameRate
            }
        }

    fun setChannelProfile(profile: Int): Int = change(profile in 0..1) { channelProfile = profile }

    fun setClientRole(role: Int): Int = change(role in 0..1) { clientRole = role }

    fun enableLocalAudio(enable: Boolean): Int = change { localAudioEnabled = enable }

    fun enableLocalVideo(enable: Boolean): Int = change { localVideoEnabled = enable }

    fun enableLocalSubStreamAudio(enable: Boolean): Int = change { localSubStreamAudioEnabled = enable }

    fun enableMediaPub(mediaType: Int, enable: Boolean): Int =
        change(mediaType == MEDIA_TYPE_AUDIO) { audioPub = enable }

    fun muteLocalAudioStream(mute: Boolean): Int = change { audioMuted = mute }

    fun muteLocalVideoStream(mute: Boolean): Int = change { videoMuted = mute }

    fun startVideoPreview(): Int = change { previewing = true }

    fun stopVideoPreview(): Int = change { previewing = false }

    fun setExternalVideoSource(enable: Boolean): Int = change { externalVideoSource = enable }

    /** The stand-in takes no frame content; it answers whether a pushed frame would be sent. */
    fun pushExternalVideoFrame(): Boolean =
        initialized && externalVideoSource && localVideoEnabled && !videoMuted

    /**
     * The Intent and the MediaProjection callback are ignored here: no projection is started and
     * nothing is captured. The SDK uses the Intent to start screen capture.
     */
    fun startScreenCapture(
        config: NERtcScreenConfig,
        data: Intent,
        callback: MediaProjection.Callback,
    ): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        screenCapture != null -> ERR_INVALID_STATE
        config.videoProfile !in 0..4 || config.frameRate !in FRAME_RATES -> ERR_INVALID_PARAM
        else -> 0.also { screenCapture = config }
    }

    fun stopScreenCapture(): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        screenCapture == null -> ERR_INVALID_STATE
        else -> 0.also { screenCapture = null }
    }

    fun enableLoopbackRecording(enable: Boolean, data: Intent?, callback: MediaProjection.Callback?): Int =
        change(!enable || data != null) { loopbackRecording = enable }

    fun setRecordDeviceMute(mute: Boolean): Int = change { recordDeviceMuted = mute }

    fun setSpeakerphoneOn(enable: Boolean): Int = change {
        if (speakerphoneOn != enable) {
            speakerphoneOn = enable
            emit { onAudioDeviceChanged(if (enable) 0 else 2) }
        }
    }

    fun isSpeakerphoneOn(): Boolean = speakerphoneOn

    fun enableAudioAINS(enable: Boolean): Int = change { ainsEnabled = enable }

    fun enableEarBack(enable: Boolean, volume: Int): Int =
        change(volume in 0..100) { earBackVolume = if (enable) volume else null }

    fun adjustRecordingSignalVolume(volume: Int): Int = change(volume in 0..400) { recordingVolume = volume }

    fun adjustPlaybackSignalVolume(volume: Int): Int = change(volume in 0..400) { playbackVolume = volume }

    fun adjustLoopBackRecordingSignalVolume(volume: Int): Int =
        change(volume in 0..100) { loopbackVolume = volume }

    fun adjustUserPlaybackSignalVolume(uid: Long, volume: Int): Int =
        change(volume in 0..100) { userPlaybackVolumes[uid] = volume }

    /**
     * While in a channel, reports every [interval] ms the local volume when local audio is on and
     * the peers that publish audio (silence: 0).
     */
    fun enableAudioVolumeIndication(enable: Boolean, interval: Int, enableVad: Boolean): Int =
        change(!enable || interval >= 100) {
            indicationInterval = if (enable) interval else 0
            indicationVad = enableVad
            if (channelName != null) scheduleTimers()
        }

    fun setLocalVoicePitch(pitch: Double): Int = change(pitch in 0.5..2.0) { voicePitch = pitch }

    fun setLocalVoiceEqualization(bandFrequency: Int, bandGain: Int): Int =
        change(bandFrequency in 0..9 && bandGain in -15..15) { voiceEqualization[bandFrequency] = bandGain }

    fun setLocalVoiceReverbParam(param: NERtcReverbParam): Int = change { reverbParam = param }

    fun enableEncryption(enable: Boolean, mode: Int, key: String?): Int =
        change(!enable || (mode >= 0 && !key.isNullOrEmpty())) {
            encryption = if (enable) mode to key!! else null
        }

    fun startAudioDump(type: Int): Int = change(type in 0..2) { audioDumpType = type }

    fun stopAudioDump(): Int = change { audioDumpType = null }

    fun setStreamAlignmentProperty(enable: Boolean): Int = change { streamAlignment = enable }

    fun setAudioFrameObserver(observer: NERtcAudioFrameObserver?): Int =
        change { audioFrameObserver = observer }

    fun setRecordingAudioFrameParameters(format: NERtcAudioFrameRequestFormat): Int =
        change(format.isValid()) { recordingFrameFormat = format }

    fun setMixedAudioFrameParameters(format: NERtcAudioFrameRequestFormat): Int =
        change(format.isValid()) { mixedFrameFormat = format }

    /** Sends SEI along the local video; needs the channel and local video. */
    fun sendSEIMsg(message: String): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        channelName == null || !localVideoEnabled -> ERR_INVALID_STATE
        message.isEmpty() || message.length > 4096 -> ERR_INVALID_PARAM
        else -> 0.also { peers().forEach { it.emit { onRecvSEIMsg(uid, message) } } }
    }

    fun setParameter(key: String, value: Any): Int = change(key.isNotEmpty()) { parameters[key] = value }

    /** The value last set for [key], or an empty string. */
    fun getParameter(key: String, extraInfo: String): String = parameters[key]?.toString() ?: ""

    /** Without a network there is no NTP time, so the local clock stands: offset 0. */
    fun getNtpTimeOffset(): Long = 0

    // ---- canvases and subscriptions ----

    fun setupLocalVideoCanvas(render: IVideoRender?): Int = change { localCanvas = render }

    fun setupRemoteVideoCanvas(render: IVideoRender?, uid: Long): Int =
        change { remoteCanvases.putOrRemove(uid, render) }

    fun setupRemoteSubStreamVideoCanvas(render: IVideoRender?, uid: Long): Int =
        change { remoteSubStreamCanvases.putOrRemove(uid, render) }

    fun subscribeRemoteAudioStream(uid: Long, subscribe: Boolean): Int =
        change { subscribedAudio.setPresent(uid, subscribe) }

    fun subscribeRemoteAudioSubStream(uid: Long, subscribe: Boolean): Int =
        change { subscribedAudioSub.setPresent(uid, subscribe) }

    /** [streamType]: 0 high, 1 low. */
    fun subscribeRemoteVideoStream(uid: Long, streamType: Int, subscribe: Boolean): Int =
        change(streamType in 0..1) {
            if (subscribe) subscribedVideo[uid] = streamType else subscribedVideo.remove(uid)
        }

    fun subscribeRemoteSubStreamVideo(uid: Long, subscribe: Boolean): Int =
        change { subscribedSubVideo.setPresent(uid, subscribe) }

    fun setAudioSubscribeOnlyBy(uids: LongArray): Int = change { audioSubscribeOnlyBy = uids.copyOf() }

    // ---- effects ----

    /** Plays [effectId] (replacing one with the same id); loopCount -1 loops until stopped. */
    fun playEffect(effectId: Int, option: NERtcCreateAudioEffectOption): Int {
        if (!initialized) return ERR_NOT_INITIALIZED
        // Only a local PCM WAV file is accepted. A compressed file such as MP3, which the SDK
        // plays, gives ERR_INVALID_PARAM here. The same limit holds for startAudioMixing.
        val duration = wavDurationMs(option.path)
        if (duration == null || !validLoops(option.loopCount) || option.startTimestamp !in 0 until duration ||
            option.sendVolume !in 0..100 || option.playbackVolume !in 0..100 || option.progressInterval < 0
        ) {
            return ERR_INVALID_PARAM
        }
        effects.remove(effectId)?.cancel()
        effects[effectId] = Playback(
            duration, option.loopCount, option.startTimestamp, option.sendVolume, option.playbackVolume,
            option.progressInterval,
            onProgress = { callback?.onAudioEffectTimestampUpdate(effectId.toLong(), it) },
            onFinished = {
                effects.remove(effectId)
                callback?.onAudioEffectFinished(effectId)
            },
        )
        return 0
    }

    fun stopEffect(effectId: Int): Int = onEffect(effectId) { effects.remove(effectId)?.cancel() }

    fun stopAllEffects(): Int = change {
        effects.values.forEach { it.cancel() }
        effects.clear()
    }

    fun pauseEffect(effectId: Int): Int = onEffect(effectId) { it.pause() }

    fun resumeEffect(effectId: Int): Int = onEffect(effectId) { it.resume() }

    fun setEffectPitch(effectId: Int, pitch: Int): Int =
        onEffect(effectId, pitch in -12..12) { it.pitch = pitch }

    fun getEffectPitch(effectId: Int): Int = effects[effectId]?.pitch ?: missing()

    fun setEffectPlaybackVolume(effectId: Int, volume: Int): Int =
        onEffect(effectId, volume in 0..100) { it.playbackVolume = volume }

    fun getEffectPlaybackVolume(effectId: Int): Int = effects[effectId]?.playbackVolume ?: missing()

    fun setEffectSendVolume(effectId: Int, volume: Int): Int =
        onEffect(effectId, volume in 0..100) { it.sendVolume = volume }

    fun getEffectSendVolume(effectId: Int): Int = effects[effectId]?.sendVolume ?: missing()

    fun setEffectPosition(effectId: Int, position: Long): Int {
        val effect = effects[effectId]
        val valid = effect != null && position in 0 until effect.durationMs
        return onEffect(effectId, valid) { it.seek(position) }
    }

    fun getEffectCurrentPosition(effectId: Int): Long = effects[effectId]?.position ?: missing().toLong()

    fun getEffectDuration(effectId: Int): Long = effects[effectId]?.durationMs ?: missing().toLong()

    // ---- audio mixing ----

    /** Mixes a file in (replacing the current one); onAudioMixingStateChanged(0) when it ends. */
    fun startAudioMixing(option: NERtcCreateAudioMixingOption): Int {
        if (!initialized) return ERR_NOT_INITIALIZED
        val duration = wavDurationMs(option.path)
        if (duration == null || !validLoops(option.loopCount) || option.startTimeStamp !in 0 until duration ||
            option.sendVolume !in 0..100 || option.playbackVolume !in 0..100
        ) {
            return ERR_INVALID_PARAM
        }
        mixing?.cancel()
        mixing = Playback(
            duration, option.loopCount, option.startTimeStamp, option.sendVolume, option.playbackVolume, 0,
            onProgress = {},
            onFinished = {
                mixing = null
                callback?.onAudioMixingStateChanged(0)
            },
        )
        return 0
    }

    fun stopAudioMixing(): Int = onMixing {
        it.cancel()
        mixing = null
    }

    fun pauseAudioMixing(): Int = onMixing { it.pause() }

    fun resumeAudioMixing(): Int = onMixing { it.resume() }

    fun setAudioMixingPitch(pitch: Int): Int = onMixing(pitch in -12..12) { it.pitch = pitch }

    fun getAudioMixingPitch(): Int =
        mixing?.pitch ?: if (initialized) ERR_INVALID_STATE else ERR_NOT_INITIALIZED

    fun setAudioMixingPlaybackVolume(volume: Int): Int =
        onMixing(volume in 0..100) { it.playbackVolume = volume }

    fun setAudioMixingSendVolume(volume: Int): Int = onMixing(volume in 0..100) { it.sendVolume = volume }

    fun getAudioMixingCurrentPosition(): Long =
        mixing?.position ?: (if (initialized) ERR_INVALID_STATE else ERR_NOT_INITIALIZED).toLong()

    // ---- helpers ----

    private inline fun change(valid: Boolean = true, block: () -> Unit): Int = when {
        !initialized -> ERR_NOT_INITIALIZED
        !valid -> ERR_INVALID_PARAM
        else -> 0.also { block() }
    }

    private inline fun onEffect(effectId: Int, valid: Boolean = true, block: (Playback) -> Unit): Int {
        val effect = effects[effectId]
        return when {
            !initialized -> ERR_NOT_INITIALIZED
            effect == null || !valid -> ERR_INVALID_PARAM
            else -> 0.also { block(effect) }
        }
    }

    private inline fun onMixing(valid: Boolean = true, block: (Playback) -> Unit): Int {
        val current = mixing
        return when {
            !initialized -> ERR_NOT_INITIALIZED
            current == null -> ERR_INVALID_STATE
            !valid -> ERR_INVALID_PARAM
            else -> 0.also { block(current) }
        }
    }

    private fun missing() = if (initialized) ERR_INVALID_PARAM else ERR_NOT_INITIALIZED

    private fun validLoops(loopCount: Int) = loopCount == -1 || loopCount > 0

    private fun NERtcAudioFrameRequestFormat.isValid() =
        channels in 1..2 && sampleRate in SAMPLE_RATES && opMode in 0..1

    private fun <T> MutableSet<T>.setPresent(item: T, present: Boolean) {
        if (present) add(item) else remove(item)
    }

    private fun <K, V : Any> MutableMap<K, V>.putOrRemove(key: K, value: V?) {
        if (value != null) this[key] = value else remove(key)
    }

    /** Posts [event] to the callback of this engine, dropped if the engine was released meanwhile. */
    private fun emit(event: NERtcCallbackEx.() -> Unit) {
        val target = callback ?: return
        handler.postDelayed({ if (callback === target) target.event() }, eventToken, 0)
    }

    /** (Re)starts the stats timer and the local volume indication timer of the channel. */
    private fun scheduleTimers() {
        handler.removeCallbacksAndMessages(timerToken)
        // The stats carry only the whole seconds since the join callback, for example 4999 ms
        // gives 4. The SDK fills NERtcStats with measured traffic and usage figures.
        repeatEvery(STATS_INTERVAL_MS) { statsObserver?.onRtcStats(NERtcStats((now() - joinedAt) / 1000)) }
        if (indicationInterval > 0) {
            repeatEvery(indicationInterval.toLong()) {
                // The local volume is always 0 and vad always false here, whatever indicationVad
                // holds. The SDK reports measured levels and, with VAD on, whether voice was
                // detected.
                if (localAudioEnabled) callback?.onLocalAudioVolumeIndication(0, false)
                val speakers = peers().filter { it.localAudioEnabled && it.audioPub && !it.audioMuted }
                if (speakers.isNotEmpty()) {
                    // Each speaker is reported at volume 0, and the total is 0 as well. A peer
                    // counts as a speaker only while it has local audio on, publishes audio and is
                    // not muted.
                    callback?.onRemoteAudioVolumeIndication(speakers.map { NERtcAudioVolumeInfo(it.uid, 0) }.toTypedArray(), 0)
                }
            }
        }
    }

    private fun repeatEvery(intervalMs: Long, action: () -> Unit) {
        handler.postDelayed({
            action()
            repeatEvery(intervalMs, action)
        }, timerToken, intervalMs)
    }

    private fun peers() = channelEngines[channelName].orEmpty().filter { it !== this }

    private fun log(priority: Int, msg: String) {
        if (priority >= option.logLevel) Log.println(priority, TAG, msg)
    }

    /** Length in ms of a PCM WAV file, or null if [path] is no readable WAV file. */
    private fun wavDurationMs(path: String?): Long? {
        val bytes = path?.let { File(it) }?.takeIf { it.isFile }?.readBytes() ?: return null
        if (bytes.size < 12 || String(bytes, 0, 4, Charsets.US_ASCII) != "RIFF" ||
            String(bytes, 8, 4, Charsets.US_ASCII) != "WAVE"
        ) {
            return null
        }
        val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        var pos = 12
        var byteRate = 0
        while (pos + 8 <= bytes.size) {
            val id = String(bytes, pos, 4, Charsets.US_ASCII)
            val size = buffer.getInt(pos + 4)
            if (size < 0) return null
            if (id == "fmt " && size >= 16) byteRate = buffer.getInt(pos + 16)
            if (id == "data") return if (byteRate > 0 && size > 0) size * 1000L / byteRate else null
            pos += 8 + size + (size and 1)
        }
        return null
    }

    /** A file playing by the clock: [loops] times (-1: until stopped), from [startMs]. */
    private inner class Playback(
        val durationMs: Long,
        private val loops: Int,
        startMs: Long,
        var sendVolume: Int,
        var playbackVolume: Int,
        private val progressIntervalMs: Long,
        private val onProgress: (Long) -> Unit,
        private val onFinished: () -> Unit,
    ) {
        var pitch = 0
        private var played = startMs
        private var resumedAt: Long? = now()

        val position: Long get() = elapsed() % durationMs

        init {
            schedule()
        }

        private fun elapsed() = played + (resumedAt?.let { now() - it } ?: 0)

        private fun schedule() {
            if (loops > 0) {
                handler.postDelayed({
                    cancel()
                    onFinished()
                }, this, durationMs * loops - elapsed())
            }
            if (progressIntervalMs > 0) tick()
        }

        private fun tick() {
            handler.postDelayed({
                onProgress(position)
                tick()
            }, this, progressIntervalMs)
        }

        fun pause() {
            if (resumedAt == null) return
            played = elapsed()
            resumedAt = null
            cancel()
        }

        fun resume() {
            if (resumedAt != null) return
            resumedAt = now()
            schedule()
        }

        fun seek(positionMs: Long) {
            played = elapsed() / durationMs * durationMs + positionMs
            if (resumedAt != null) {
                resumedAt = now()
                cancel()
                schedule()
            }
        }

        fun cancel() = handler.removeCallbacksAndMessages(this)
    }
}
