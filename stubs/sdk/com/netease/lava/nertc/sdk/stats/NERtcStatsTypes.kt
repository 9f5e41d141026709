// Stand-in for the outside RTC engine SDK: replaces its volume and call statistics types
// (only the members the room SDK uses).
package com.netease.lava.nertc.sdk.stats

class NERtcAudioVolumeInfo(val uid: Long, val volume: Int)

/** Call statistics; [totalDuration] is the seconds since the local user joined the channel. */
class NERtcStats(val totalDuration: Long)

/** Receives [NERtcStats] every 2 s while the engine is in a channel. */
interface NERtcStatsObserver {
    fun onRtcStats(stats: NERtcStats)
}
