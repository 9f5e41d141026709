package com.netease.yunxin.kit.roomkit.impl.repository

import com.netease.yunxin.kit.roomkit.impl.utils.RoomLog

/** Told of the result of every decoded server response. */
interface HttpErrorReporter {
    fun reportHttpErrorEvent(event: ErrorEvent)

    data class ErrorEvent(val code: Int, val msg: String?, val requestId: String?)
}

/** Logs the results that are errors (a code other than 0). */
internal object LogHttpErrorReporter : HttpErrorReporter {
    override fun reportHttpErrorEvent(event: HttpErrorReporter.ErrorEvent) {
        if (event.code != 0) {
            RoomLog.w("HttpError", event.toString())
        }
    }
}
