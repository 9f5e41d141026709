package com.netease.yunxin.kit.roomkit.impl.rtc

import android.util.Log
import com.netease.lava.nertc.sdk.NERtcServerAddresses
import com.netease.yunxin.kit.roomkit.api.model.NERtcServerConfig
import kotlin.math.abs

/**
 * Maps the RTC values of a role's params (from the room template) to the engine's values. A
 * missing or unknown value maps to the engine's default.
 */
internal object RtcUtils {
    private const val LOG_TAG = "RoomKit"
    private val FRAME_RATES = listOf(7, 10, 15, 24, 30, 60)

    /** Debug when `adb shell setprop log.tag.RoomKit DEBUG` is set, info otherwise. */
    fun getLogLevel(): Int = if (Log.isLoggable(LOG_TAG, Log.DEBUG)) Log.DEBUG else Log.INFO

    fun getRtcAudioProfile(profile: Int?): Int = profile?.takeIf { it in 0..6 } ?: 0

    fun getRtcAudioScenario(scenario: Int?): Int = scenario?.takeIf { it in 0..3 } ?: 0

    fun getRtcChannelProfile(channelProfile: Int?): Int = channelProfile?.takeIf { it in 0..1 } ?: 0

    /** 0 broadcaster, 1 audience. */
    fun getRtcRole(rtcRole: Int?): Int = rtcRole?.takeIf { it in 0..1 } ?: 0

    /** The engine frame rate nearest to [fps] (ties go to the lower one); 15 when unset. */
    fun getRtcVideoFrameRate(fps: Int?): Int =
        fps?.takeIf { it > 0 }?.let { FRAME_RATES.minBy { rate -> abs(rate - it) } } ?: 15

    /** Engine video profiles run from 0 (lowest) to 4 (highest); 2 when unset. */
    fun getRtcVideoProfile(videoProfile: Int?): Int = videoProfile?.coerceIn(0, 4) ?: 2
}

/** Whether a room has set up its RTC engine in this process. */
@Volatile
internal var alreadyInitRTC = false
    private set

internal fun setAlreadyInitRTC(value: Boolean) {
    alreadyInitRTC = value
}

/** The engine's server addresses from [config]: trimmed, blanks dropped; null when none is left. */
internal fun normalizeToServerAddresses(config: NERtcServerConfig?): NERtcServerAddresses? {
    fun String?.normalized() = this?.trim()?.takeIf { it.isNotEmpty() }
    val channel = config?.channelServer.normalized()
    val statistics = config?.statisticsServer.normalized()
    val room = config?.roomServer.normalized()
    if (channel == null && statistics == null && room == null) return null
    return NERtcServerAddresses().apply {
        channelServer = channel
        statisticsServer = statistics
        roomServer = room
    }
}
