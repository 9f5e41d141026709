/*
 * Builds a new coroutine scope on every call, bound to the main dispatcher, that logs uncaught
 * coroutine exceptions.
 */
package com.netease.yunxin.kit.roomkit.impl

import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

internal object RoomContextLifeCycleScope : () -> CoroutineScope {
    override fun invoke(): CoroutineScope {
        // SupervisorJob keeps one failed child from cancelling its siblings, and Main.immediate
        // runs work at once when already on the main thread.
        return CoroutineScope(
            SupervisorJob() +
                    Dispatchers.Main.immediate +
                    CoroutineExceptionHandler{ _, throwable ->
                        RoomLog.e("RoomContext", "coroutine exception", throwable)
                    }
        )
    }
}
