/*
 * Subscribes one observer to the room's RTCRepository when built, and turns each engine stats
 * report into an NERoomRtcStats for the room's stats listeners. Reports flow only until
 * stopListeningRtcStatsEvent removes the observer.
 */
package com.netease.yunxin.kit.roomkit.impl.utils

import com.netease.lava.nertc.sdk.stats.NERtcStats
import com.netease.lava.nertc.sdk.stats.NERtcStatsObserver
import com.netease.yunxin.kit.common.utils.ListenerRegistry
import com.netease.yunxin.kit.roomkit.api.NERoomRtcStatsListener
import com.netease.yunxin.kit.roomkit.api.model.NERoomRtcStats
import com.netease.yunxin.kit.roomkit.impl.model.RoomData
import com.netease.yunxin.kit.roomkit.impl.rtc.RTCRepository

/** Hands the RTC engine's stats of the room's channel on to the room's stats listeners. */
internal class RtcStatsHelper(roomData: RoomData) {
    private val listeners = ListenerRegistry<NERoomRtcStatsListener>()
    /**
     * Looked up once at construction; if the room's repository does not exist yet, getInstance
     * creates it.
     */
    private val rtcRepository = RTCRepository.getInstance(roomData.roomUuid)

    private val statsObserver = object : NERtcStatsObserver {
        override fun onRtcStats(stats: NERtcStats) {
            // Only totalDuration is carried over, and a single object is built per report and
            // shared by all listeners.
            val roomStats = NERoomRtcStats(totalDuration = stats.totalDuration)
            listeners.notifyListeners { onRtcStats(roomStats) }
        }
    }

    init {
        rtcRepository.addStatsObserver(statsObserver)
    }

    fun addRtcStatsListener(listener: NERoomRtcStatsListener) {
        listeners.addListener(listener)
    }

    fun removeRtcStatsListener(listener: NERoomRtcStatsListener) {
        listeners.removeListener(listener)
    }

    /** Stops listening to the engine and forgets the listeners. */
    fun stopListeningRtcStatsEvent() {
        // The observer is removed first, so delivery has stopped before the listeners are
        // forgotten.
        rtcRepository.removeStatsObserver(statsObserver)
        listeners.clear()
    }
}
