package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.reportWithResult
import com.netease.yunxin.kit.roomkit.impl.utils.waitUntilNetworkAvailable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

/** Retry mechanism for syncing mute state. */
internal class SyncMuteStateWithRetry(
    private val block: suspend CoroutineScope.() -> NEResult<Unit>,
    private val event: IntervalEvent,
) {

    /**
     * Run [block] with retries and report the outcome to [event].
     *
     * Stops once an attempt succeeds, when cancelled, or after the last attempt; returns whether
     * an attempt succeeded.
     */
    suspend operator fun invoke(scope: CoroutineScope): Boolean {
        // At most 4 attempts; three 15 s delays add at least 45 s before the timeout report.
        repeat(RtcControllerImpl.STREAM_ACTION_RETRY + 1) {
            if (it > 0) {
                delay(RtcControllerImpl.STREAM_ACTION_DELAY)
            }
            waitUntilNetworkAvailable()
            val result = try {
                scope.block()
            } catch (e: Throwable) {
                // Cancellation is reported and then rethrown; any other exception counts as a
                // failed attempt and the loop continues.
                if (e is CancellationException) {
                    event.reportWithResult(-1, "cancelled")
                    throw e
                }
                null
            }
            // Code 1501 is treated as success as well.
            if (result != null && (result.isSuccess || result.code == 1501)) {
                // Only the successful attempt's result is reported; earlier failures are not.
                event.reportWithResult(result)
                return true
            }
        }

        event.reportWithResult(-1, "timeout")
        return false
    }

}
