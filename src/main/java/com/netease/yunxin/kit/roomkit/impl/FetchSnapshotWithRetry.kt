/*
 * Brings the room's local state up to date by asking the room repository for either a full
 * snapshot or the events missed since the current sequence. It keeps retrying with capped,
 * jittered exponential backoff. Retrying stops when a fetch succeeds, when the room is closed,
 * when the scope is no longer active, or when one of the two result codes handled below comes
 * back. Only a successful fetch returns true. On success the fetching flag is cleared, the data is
 * applied, and then pending events are drained.
 */
package com.netease.yunxin.kit.roomkit.impl

import android.os.SystemClock
import com.netease.yunxin.kit.roomkit.api.NERoomEndReason
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.math.pow
import kotlin.random.Random

internal class FetchSnapshotWithRetry(
    private val roomContext: RoomContextImpl,
    private val reason: String,
    private val trigger: Int?
) {

    suspend operator fun invoke(scope: CoroutineScope): Boolean {

        // Requests the range from curSequence + 1 up to trigger, or up to latestSequence when
        // trigger is null. For example, curSequence 10 with a null trigger and latestSequence 15
        // asks for 11..15.
        suspend fun snapshotOrEvents() = roomContext.executeCatching {
            roomContext.getRoomRepository().fetchRoomSnapshotIncremental(
                roomContext.roomUuid,
                roomContext.curSequence + 1,
                trigger ?: roomContext.latestSequence,
            )
        }

        val startFetchTs = SystemClock.elapsedRealtime()

        var fetchTime = 0
        while (scope.isActive && !roomContext.closed) {
            // fetchTime counts attempts starting at 1 and drives the backoff exponent below.
            fetchTime++
            roomContext.incrementFetchCount(reason)
            val result = snapshotOrEvents()

            RoomLog.e(
                "RoomContext",
                "Fetch room snapshot result: index=$fetchTime code=${result.code} msg=${result.msg}, elapsed=${SystemClock.elapsedRealtime() - startFetchTs}ms"
            )
            if (result.isSuccess) {
                // A snapshot takes precedence over replay events. A response with neither applies
                // nothing but still counts as success.
                result.data!!.let { snapshotOrEvents ->
                    roomContext.isFetchingSnapshot.compareAndSet(true, false)
                    when {
                        snapshotOrEvents.hasSnapshot -> roomContext.updateRoomData(
                            snapshotOrEvents.snapshot
                        )
                        snapshotOrEvents.hasReplayEvents -> roomContext.replayRoomEvents(
                            snapshotOrEvents.replayEvents, result.ts
                        )
                    }
                }
                // Pending events are handled only after the fetched state has been applied, so
                // they build on the updated sequence.
                roomContext.tryHandlePendingEvents()
                return true
            }
            // 在重试中，房间被关闭或者离开时，收到NERoomEndReason.CLOSE_BY_MEMBER或者KICK_OUT，不需要继续重试
            when (result.code) {
                // 房间被关闭
                1004 -> {
                    roomContext.shutdown(NERoomEndReason.CLOSE_BY_MEMBER)
                    return false
                }
                1021 -> {
                    // For 1021 the room is not shut down when the local member is an observer or
                    // an observer change is in progress; the fetch simply stops with false.
                    if (roomContext.isSelfObserver() || roomContext.isChangingObserver) {
                        return false
                    }
                    roomContext.shutdown(NERoomEndReason.KICK_OUT)
                    return false
                }
            }

            // 重试间隔：2^(fetchTime-1)秒加随机抖动，最大等待时间16秒
            val backoff = (2.0.pow(minOf(fetchTime - 1, 4)).toLong() * 1000 + Random.nextLong(1000L))
                .coerceAtMost(16000L)
            // Attempt 1 waits 1000..1999 ms and attempt 4 waits 8000..8999 ms. From attempt 5 on,
            // 16000 plus jitter is capped to exactly 16000 ms.
            delay(backoff)
        }

        return false
    }
}
