// Stand-in for the outside RTC engine SDK: replaces its audio option and parameter types
// (only the members the room SDK uses).
package com.netease.lava.nertc.sdk.audio

enum class NERtcAudioStreamType { kNERtcAudioStreamTypeMain, kNERtcAudioStreamTypeSub }

/** A sound effect to play; the stand-in plays PCM WAV files and reads their length from the header. */
class NERtcCreateAudioEffectOption {
    var path: String? = null
    var loopCount: Int = 1
    var sendEnabled: Boolean = true
    var sendVolume: Int = 100
    var playbackEnabled: Boolean = true
    var playbackVolume: Int = 100
    var startTimestamp: Long = 0
    var progressInterval: Long = 0
    var sendWithAudioType: NERtcAudioStreamType = NERtcAudioStreamType.kNERtcAudioStreamTypeMain
}

/** A music file to mix in; the stand-in plays PCM WAV files and reads their length from the header. */
class NERtcCreateAudioMixingOption {
    var path: String? = null
    var loopCount: Int = 1
    var sendEnabled: Boolean = true
    var sendVolume: Int = 100
    var playbackEnabled: Boolean = true
    var playbackVolume: Int = 100
    var startTimeStamp: Long = 0
    var sendWithAudioType: NERtcAudioStreamType = NERtcAudioStreamType.kNERtcAudioStreamTypeMain
}

class NERtcReverbParam {
    var wetGain: Float = 0f
    var dryGain: Float = 1f
    var damping: Float = 0f
    var decayTime: Float = 0f
    var preDelay: Float = 0f
    var roomSize: Float = 0f
}

/** Format of the audio frames handed to an audio frame observer. */
class NERtcAudioFrameRequestFormat {
    var channels: Int = 1
    var sampleRate: Int = 48000
    var opMode: Int = 0
}

/** Receiver of raw PCM audio frames. The stand-in engine captures and receives no audio, so it never calls one. */
interface NERtcAudioFrameObserver {
    fun onRecordFrame(data: ByteArray, sampleRate: Int, channels: Int)

    fun onPlaybackFrame(data: ByteArray, sampleRate: Int, channels: Int)

    /** One remote user's frame, before mixing. */
    fun onPlaybackFrameBeforeMixing(uid: Long, data: ByteArray, sampleRate: Int, channels: Int)
}
