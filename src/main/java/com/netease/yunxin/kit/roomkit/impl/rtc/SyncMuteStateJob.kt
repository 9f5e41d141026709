/*
 * Syncs one mute state with the server. It runs the given request block and event through
 * SyncMuteStateWithRetry, bounded by the controller's stream action timeout. When the sync does
 * not succeed, it logs an error that names the type and tells the controller.
 */
package com.netease.yunxin.kit.roomkit.impl.rtc

import com.netease.yunxin.kit.corekit.report.IntervalEvent
import com.netease.yunxin.kit.roomkit.impl.model.NEResult
import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull

internal class SyncMuteStateJob(
  private val type: String,
  private val controller: RtcControllerImpl,
  private val block: suspend CoroutineScope.() -> NEResult<Unit>,
  private val event: IntervalEvent
) {

  suspend fun run() {
    val result = withTimeoutOrNull(RtcControllerImpl.STREAM_ACTION_TIMEOUT) {
      SyncMuteStateWithRetry(block, event)(this)
    }
    // withTimeoutOrNull yields null on timeout, so a timeout and any non-true result both take
    // this error path.
    if (result != true) {
      RoomLog.e("RtcControllerImpl", "sync $type mute state error")
      controller.onSyncStateError()
    }
  }
}
